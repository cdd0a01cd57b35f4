/*
 * The fingerprint SDK's Device over USB: the stand-in sensor answers through a shadow of
 * UsbDeviceConnection that unwraps UsbDeviceController's bulk-only framing (command block, data, status).
 */
package com.elbelix.finger.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registers the connection shadow, so every UsbDeviceConnection in the test talks to the shared
 * sensor field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceUsbTest.ShadowSensorConnection.class)
public class DeviceUsbTest
{
	/**
	 * Static so the shadow, which the framework creates, can reach it; set before the device
	 * appears.
	 */
	static SdkSensor sensor;

	@Implements(UsbDeviceConnection.class)
	public static class ShadowSensorConnection
	{
		/**
		 * dataIn says the last command block asked for data to the host; statusDue says the next
		 * read from the host must get the status block.
		 */
		private boolean dataIn, statusDue;

		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force)
		{
			return true;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws Exception
		{
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				// A 31-byte block starting 'U' with 'C' at byte 3 is a command block; its flags
				// byte at offset 12 is 0x80 when data flows to the host, and without a data-in
				// stage the status is due on the next read.
				if (length == 31 && buffer[0] == 'U' && buffer[3] == 'C') {
					dataIn = buffer[12] == (byte) 0x80;
					statusDue = !dataIn;
				} else {
					// Any other write is command or data bytes for the sensor.
					sensor.output.write(buffer, 0, length);
				}
				return length;
			}
			if (statusDue) {
				statusDue = false;
				// Only the signature is written; the rest of the caller's buffer is left as it
				// was.
				System.arraycopy(new byte[] { 'U', 'S', 'B', 'S' }, 0, buffer, 0, 4);
				return length;
			}
			// Reads until the whole requested length has come from the sensor, so the transfer is
			// always answered in full; a status read follows.
			for (int got = 0; got < length; got += sensor.input.read(buffer, got, length - got)) {
			}
			statusDue = true;
			return length;
		}
	}

	public static UsbDevice usbDevice(String name, int vendorId, int productId, int packetSize)
	{
		// One vendor-specific interface with a bulk IN endpoint at 0x81 and a bulk OUT endpoint at
		// 0x02, both of the given packet size.
		UsbInterface usbInterface = new UsbInterface(0, 0, "", 0xFF, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, packetSize, 0),
			new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, packetSize, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "", "", "1.0",
			new UsbConfiguration[] { configuration }, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
				@Override
				public String getSerial(String packageName)
				{
					return "";
				}
			});
	}

	@Test
	public void connectsOverUsbOncePermittedAndReportsDetaching()
	{
		Context context = RuntimeEnvironment.getApplication();
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		Recorder recorder = new Recorder();
		// Before any device is added, opening reports notFound.
		new Device(context, 0x2009, 0x7638).open(recorder);
		recorder.await("notFound");

		sensor = new SdkSensor();
		// Marked open by hand, since no serial port opens it here and its input returns -1 while
		// closed.
		sensor.opened();
		UsbDevice usbDevice = usbDevice("/dev/bus/usb/001/002", 0x2009, 0x7638, 512);
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, false);
		Device device = new Device(context, 0x2009, 0x7638);
		device.open(recorder);
		Intent answer = new Intent("ch.serverbox.android.USB").putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
		context.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		recorder.await("permissionDenied");
		context.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("a denial is final: no request is pending", recorder.calls.isEmpty());
		device.open(recorder);
		// Permission is granted in the manager and then announced in the broadcast the Device
		// listens for.
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, true);
		context.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		recorder.await("connected");
		assertTrue(device.isOpend());
		assertTrue(device.connectionTest());
		sensor.library.put(7, SdkSensor.template(7));
		assertEquals(1, device.getCount());

		// Detaching the device is reported as disconnected.
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
		recorder.await("disconnected");
	}
}
