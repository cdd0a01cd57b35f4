/*
 * Reports the physical removal of the controller's reader. On a detach broadcast whose device
 * matches the controller's vendor and product id, it calls the connection listener's
 * onDisConnected. It changes neither the connected flag nor the open connection.
 */
package com.elbelix.finger.print;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final
class UsbDetachReceiver extends BroadcastReceiver {
    final UsbDeviceController controller;

    UsbDetachReceiver(final UsbDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The device extra is null-checked before use. Detach events from other USB devices
            // are ignored.
            if (device != null && device.getVendorId() == controller.vendorId && device.getProductId() == controller.productId) {
                if (controller.connectionListener != null) {
                    controller.connectionListener.onDisConnected();
                }
            }
        }
    }
}
