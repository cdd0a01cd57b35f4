/*
 * Handles the result broadcast from the controller's USB permission request. It unregisters itself
 * on the first matching broadcast, so each requestPermission call gets one answer. A denial
 * reports onPermissionDenied. A grant for the controller's vendor and product id connects,
 * reporting onDisConnected if connect fails. A grant without a device extra reports onNotFound,
 * and a granted device with other ids is ignored.
 */
package com.elbelix.finger.print;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

final
class UsbPermissionReceiver extends BroadcastReceiver {
    final UsbDeviceController controller;

    UsbPermissionReceiver(final UsbDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("ch.serverbox.android.USB".equals(action)) {
            // Unregistered before the result is handled. requestPermission registers it again for
            // the next request.
            controller.context.unregisterReceiver(this);
            // The granted extra defaults to false, so a broadcast without it is treated as a
            // denial.
            if (!intent
                    .getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                if (controller.connectionListener != null) {
                    controller.connectionListener.onPermissionDenied();
                }
            } else {
                UsbDevice device = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                Log.d("UsbController", "permission granted.");
                if (device != null) {
                    if (device.getVendorId() == controller.vendorId && device.getProductId() == controller.productId) {
                        if (!controller.connect(device)) {
                            if (controller.connectionListener != null) {
                                controller.connectionListener.onDisConnected();
                            }
                        }
                    }
                } else {
                    Log.d("UsbController", "device not found.");
                    if (controller.connectionListener != null) {
                        controller.connectionListener.onNotFound();
                    }
                }
            }
        }
    }
}
