/*
 * Opens a USB-serial converter chip through Android's USB host API and reads from it. begin finds
 * the device, claims its interface, picks its bulk endpoints and sets the line through vendor
 * control requests. read and end then use the connection begin left in place, and read returns 0
 * while none is open.
 */
package dk.caltato.chinese.api;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * Driver for the FTDI USB-serial chip of the USB RFID reader: one port, 8N1.
 */
public class FTDriver {
	private static final String TAG = "FTDriver";
	private static final int FTDI_VID = 0x0403;
	private static final int REQTYPE_HOST_TO_DEVICE = 0x40;
	private static final int SIO_RESET = 0;
	private static final int SIO_SET_BAUD_RATE = 3;
	private static final int SIO_SET_DATA = 4;
	private static final int SIO_SET_DATA_8N1 = 0x0008;
	private static final int FTDI_CLOCK = 3000000;
	private static final int STATUS_BYTES = 2;
	private static final int TIMEOUT_MS = 100;
	// eighths of the divisor -> the chip's code for that fraction
	private static final int[] FRACTION_CODES = {0, 3, 2, 4, 1, 5, 6, 7};

	private final UsbManager mManager;
	private PendingIntent mPermissionIntent;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mEndpointIn;
	private UsbEndpoint mEndpointOut;

	public FTDriver(UsbManager manager) {
		mManager = manager;
	}

	public void setPermissionIntent(PendingIntent intent) {
		mPermissionIntent = intent;
	}

	/** Opens the first FTDI device at the given baud rate; without permission it asks for it and says false. */
	public boolean begin(int baudrate) {
		// Every path inside the loop returns, so only the first device with the vendor id is
		// tried; without permission the answer comes later through the permission intent and begin
		// must be called again.
		for (UsbDevice device : mManager.getDeviceList().values()) {
			if (device.getVendorId() != FTDI_VID) {
				continue;
			}
			if (!mManager.hasPermission(device)) {
				mManager.requestPermission(device, mPermissionIntent);
				return false;
			}
			mConnection = mManager.openDevice(device);
			if (mConnection == null) {
				return false;
			}
			mInterface = device.getInterface(0);
			if (!mConnection.claimInterface(mInterface, true)) {
				end();
				return false;
			}
			for (int i = 0; i < mInterface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = mInterface.getEndpoint(i);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						mEndpointIn = endpoint;
					} else {
						mEndpointOut = endpoint;
					}
				}
			}
			// The divisor counts eighths of the clock over the baud rate: at 9600, 24000000 / 9600
			// = 2500 eighths, so 312 whole steps and fraction 4, coded as 1; the value sent is 312
			// | 1 << 14 = 16696, and the code's third bit, 0 here, goes as the index.
			int eighths = Math.round(FTDI_CLOCK * 8f / baudrate);
			int code = FRACTION_CODES[eighths & 7];
			int divisor = (eighths >> 3) | ((code & 3) << 14);
			if (mEndpointIn == null || mEndpointOut == null
					|| control(SIO_RESET, 0, 0) < 0
					|| control(SIO_SET_BAUD_RATE, divisor, code >> 2) < 0
					|| control(SIO_SET_DATA, SIO_SET_DATA_8N1, 0) < 0) {
				end();
				return false;
			}
			Log.i(TAG, "FTDI device opened at " + baudrate + " baud");
			return true;
		}
		return false;
	}

	private int control(int request, int value, int index) {
		return mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, index, null, 0, TIMEOUT_MS);
	}

	/** Reads what came, without the modem-status bytes that start each packet; 0 when nothing came. */
	public int read(byte[] buf) {
		if (mConnection == null) {
			return 0;
		}
		byte[] packets = new byte[buf.length];
		// Each max-size packet starts with two status bytes: with 64-byte packets and 130 bytes
		// read, 62 + 62 + 0 = 124 bytes are returned; a failed transfer's negative length also
		// gives 0.
		int len = mConnection.bulkTransfer(mEndpointIn, packets, packets.length, TIMEOUT_MS);
		int packetSize = mEndpointIn.getMaxPacketSize();
		int count = 0;
		for (int pos = 0; pos < len; pos += packetSize) {
			int data = Math.min(packetSize, len - pos) - STATUS_BYTES;
			if (data > 0) {
				System.arraycopy(packets, pos + STATUS_BYTES, buf, count, data);
				count += data;
			}
		}
		return count;
	}

	public void end() {
		// A second call does nothing, as the connection is cleared.
		if (mConnection != null) {
			mConnection.releaseInterface(mInterface);
			mConnection.close();
			mConnection = null;
		}
	}
}
