/*
 * Drives a USB fingerprint reader identified by vendor and product id. scan finds the device and
 * either requests permission or connects; connect claims interface 0 and picks its bulk IN and OUT
 * endpoints. write2 and read2 frame each exchange as a 31-byte command block, a data phase and a
 * 13-byte status read. All transfers go through bulkWrite and bulkRead, which split them into
 * max-packet-size chunks through the shared buffer under the static lock. A detach receiver
 * registered in the constructor and a permission receiver registered per request report events to
 * connectionListener.
 */
package com.elbelix.finger.print;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class UsbDeviceController extends BaseController {
	private final String logTag = "UsbController";
	private UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbInterface usbInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private UsbDeviceConnection usbConnection;
	int vendorId;
	int productId;

	/**
	 * Both sizes stay 0 until connect succeeds. While outPacketSize is 0, bulkWrite sends nothing
	 * and returns false.
	 */
	private int inPacketSize = 0;
	private int outPacketSize = 0;

	public UsbDeviceController(Context context, int vendorId,int productId) {
		super(context);

		this.vendorId = vendorId;
		this.productId = productId;
		usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

		// Registered once here. disconnect unregisters it and nulls the field, so a second
		// disconnect skips it.
		this.context.registerReceiver(detachReceiver, new IntentFilter(
				UsbManager.ACTION_USB_DEVICE_DETACHED));
	}

	void requestPermission(UsbDevice device) {
		if (usbManager != null) {
			Log.d(logTag, "requestPermission: " + device.getDeviceId());

			// The permission answer comes back as a broadcast with this action. permissionReceiver
			// is registered for it just before the request and unregisters itself when the answer
			// arrives.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(
					"ch.serverbox.android.USB"), 0);
			context.registerReceiver(permissionReceiver, new IntentFilter(
					"ch.serverbox.android.USB"));
			usbManager.requestPermission(device, pi);
		}
	}

	private boolean bulkWrite(byte[] src, int size) {
		boolean ret = false;
		synchronized (lock) {
			if (outPacketSize > 0) {
				// Splits the data into full packets plus a remainder. With outPacketSize 64 and
				// size 150, count = 2 and length = 22, giving transfers of 64, 64 and 22 bytes.
				// Each chunk passes through the 512-byte buffer, so the packet size must not
				// exceed 512.
				int count = size / outPacketSize;
				int length = size % outPacketSize;

				int i = 0, pos = 0;
				for (; i < count; i++) {
					System.arraycopy(src, pos, buffer, 0, outPacketSize);
					pos += outPacketSize;

					// A missing connection or a short or negative transfer result returns false at
					// once, and chunks already sent stay sent. Each chunk waits at most 5000 ms.
					if (usbConnection == null
							|| usbConnection.bulkTransfer(outEndpoint, buffer,
									outPacketSize, 5000) != outPacketSize) {
						return ret;
					}
				}

				if (length > 0) {
					System.arraycopy(src, pos, buffer, 0, length);

					if (usbConnection == null
							|| usbConnection.bulkTransfer(outEndpoint, buffer,
									length, 5000) != length) {
						return ret;
					}
				}

				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Opens the device and claims interface 0 with force, which detaches any kernel driver bound
	 * to it. Success requires at least two endpoints. On success it records the packet sizes, sets
	 * connected and fires onConnected. If the interface cannot be claimed or has too few
	 * endpoints, the connection is closed and nulled and false is returned.
	 */
	final boolean connect(UsbDevice device) {
		boolean result = false;
		Log.d(logTag, "start connecting device...");
		usbDevice = device;
		usbConnection = usbManager.openDevice(usbDevice);

		if (usbConnection != null && usbDevice.getInterfaceCount() >= 0) {
			if (usbConnection.claimInterface(usbDevice.getInterface(0), true)) {
				usbInterface = usbDevice.getInterface(0);

				final int size = usbInterface.getEndpointCount();
				if (size >= 2) {
					UsbEndpoint temp;
					// All endpoints are scanned. For bulk endpoints, a later match replaces an
					// earlier one for each direction.
					for (int i = 0; i < size; ++i) {
						temp = usbInterface.getEndpoint(i);
						if (temp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (temp.getDirection() == UsbConstants.USB_DIR_IN) {
								inEndpoint = temp;
							} else {
								outEndpoint = temp;
							}
						}
					}

					inPacketSize = inEndpoint.getMaxPacketSize();
					outPacketSize = outEndpoint.getMaxPacketSize();
					connected = true;

					if (connectionListener != null) {
						connectionListener.onConnected();
					}
					result = true;
				} else {
					usbConnection.releaseInterface(usbInterface);
				}
			}
			if (!result) {
				usbConnection.close();
				usbConnection = null;
			}
		}

		return result;
	}

	private boolean bulkRead(byte[] dst, int size) {
		boolean ret = false;
		synchronized (lock) {
			// Mirrors bulkWrite. It receives full inPacketSize chunks and then the remainder into
			// buffer, copying each to dst at pos, so dst needs room for size bytes.
			int count = size / inPacketSize;
			int length = size % inPacketSize;

			int i = 0, pos = 0;
			for (; i < count; i++) {
				if (usbConnection == null
						|| usbConnection.bulkTransfer(inEndpoint, buffer,
								inPacketSize, 5000) != inPacketSize) {
					return ret;
				}
				System.arraycopy(buffer, 0, dst, pos, inPacketSize);
				pos += inPacketSize;
			}

			if (length > 0) {
				if (usbConnection == null
						|| usbConnection.bulkTransfer(inEndpoint, buffer,
								length, 5000) != length) {
					return ret;
				}
				System.arraycopy(buffer, 0, dst, pos, length);
			}
			ret = true;
		}
		return ret;
	}

	@Override
	public final void scan(Device.OnConnectionListener listener) {
		// Does nothing while connected. Otherwise it stores the listener so the receivers can
		// report later events to it.
		if (!connected) {
			connectionListener = listener;

			final HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
			final Iterator<UsbDevice> it = usbDeviceList.values().iterator();
			UsbDevice device;
			boolean hasFound = false;
			boolean hasPermission;
			while (it.hasNext()) {
				device = it.next();
				Log.d(logTag,
						"find usb device:"
								+ String.format("%04X:%04X",
										device.getVendorId(),
										device.getProductId()));
				// Only the first device matching both ids is handled; the loop breaks after it.
				if (vendorId == device.getVendorId()
						&& productId == device.getProductId()) {
					hasFound = true;
					Log.d(logTag,
							"hit target device: " + device.getDeviceName());
					hasPermission = usbManager.hasPermission(device);
					Log.d(logTag, "has permission: " + hasPermission);
					// Without permission, the outcome arrives later through permissionReceiver.
					// With permission, a failed connect is reported as onDisConnected.
					if (!hasPermission) {
						requestPermission(device);
					} else {
						if (!connect(device)) {
							if (listener != null) {
								listener.onDisConnected();
							}
						}
					}
					break;
				}
			}

			// onNotFound fires only when no attached device matches both ids.
			if (!hasFound) {
				if (listener != null) {
					listener.onNotFound();
				}
			}
		}
	}

	/**
	 * Sends one command. First a 31-byte header carrying 8 bytes of scubuf, then size bytes of
	 * data, then a 13-byte reply whose bytes are only logged. Returns true only if all three
	 * transfers succeed.
	 */
	@Override
	public final boolean write2(byte[] scubuf, byte[] data, int size) {
		boolean result = false;
		byte[] bulkSend = new byte[31];
		byte[] bulkRecv = new byte[13];

		// Bytes 0 to 7 are fixed values. Bytes 8 to 11, the data length field, stay 0.
		Arrays.fill(bulkSend, (byte) 0);
		bulkSend[0] = 0x55;
		bulkSend[1] = 0x53;
		bulkSend[2] = 0x42;
		bulkSend[3] = 0x43;

		bulkSend[4] = 0x28;
		bulkSend[5] = 0x2b;
		bulkSend[6] = 0x18;
		bulkSend[7] = (byte) 0x89;

		bulkSend[8] = 0x00; // 数据段长度
		bulkSend[9] = 0x00;
		bulkSend[10] = 0x00;
		bulkSend[11] = 0x00;

		bulkSend[12] = 0; // 方向：0=OUT 0x80=IN
		bulkSend[13] = 0; // LUN

		int scsubufLen = 10;
		// Byte 14 holds 10, while only 8 bytes of scubuf are copied into positions 15 to 22. Bytes
		// 23 onward remain 0, and scubuf must have at least 8 bytes.
		bulkSend[14] = (byte) scsubufLen;
		System.arraycopy(scubuf, 0, bulkSend, 15, 8);

		boolean ret = bulkWrite(bulkSend, 31);
		Log.d(logTag, "write(), send scsi packet size: "
				+ 31
				+ ", ret: "
				+ ret
				+ ", packet: "
				+ ImageUtils.toHexString(bulkSend, 31));
		// Each phase runs only if the previous one succeeded, so a failed header send skips both
		// the data and the reply.
		if (ret) {
			ret = bulkWrite(data, size);
			Log.d(logTag, "write(), send packet size: " + size + ", ret: "
					+ ret + ", packet: " + ImageUtils.toHexString(data, size));
			if (ret) {
				ret = bulkRead(bulkRecv, 13);
				Log.d(logTag, "write(), send bulkRecv packet size: "
						+ 13
						+ ", ret: "
						+ ret
						+ ", packet: "
						+ ImageUtils.toHexString(bulkRecv, 13));
				if (ret) {
					result = true;
				}
			}
		}

		return result;
	}

	@Override
	public final boolean disconnect() {
		if (usbConnection != null) {
			usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
			usbConnection = null;
			connected = false;
		}

		if (detachReceiver != null) {
			context.unregisterReceiver(detachReceiver);
			detachReceiver = null;
		}
		return true;
	}

	@Override
	public final boolean read2(byte[] scubuf, byte[] recv, int size) {
		boolean result = false;
		byte[] bulkSend = new byte[31];
		byte[] bulkRecv = new byte[13];

		Arrays.fill(bulkSend, (byte) 0);
		bulkSend[0] = 0x55;
		bulkSend[1] = 0x53;
		bulkSend[2] = 0x42;
		bulkSend[3] = 0x43;

		bulkSend[4] = 0x28;
		bulkSend[5] = 0x2b;
		bulkSend[6] = 0x18;
		bulkSend[7] = (byte) 0x89;

		bulkSend[8] = 0; // 数据段长度
		bulkSend[9] = 0;
		bulkSend[10] = 0;
		bulkSend[11] = 0;

		bulkSend[12] = (byte) 0x80; // 方向：0=OUT 0x80=IN
		bulkSend[13] = 0; // LUN

		int scsubufLen = 10;
		bulkSend[14] = (byte) scsubufLen;
		System.arraycopy(scubuf, 0, bulkSend, 15, 8);

		boolean ret = bulkWrite(bulkSend, 31);
		Log.d(logTag,
				"read(), send scsi packet size: 31" + ", ret: " + ret
						+ ", packet: "
						+ ImageUtils.toHexString(bulkSend, 31));
		if (ret) {
			// Times only the data phase, for the debug log.
			long time = SystemClock.uptimeMillis();
			ret = bulkRead(recv, size);

			Log.d(logTag,
					"read scsi use time: " + (SystemClock.uptimeMillis() - time)
							+ "ms.");
			Log.d(logTag, "read(), bulkRecv packet size: " + size + ", ret: "
					+ ret + ", packet: " + ImageUtils.toHexString(recv, size));
			if (ret) {
				// The 13-byte reply is read only after the data phase succeeds, and its bytes are
				// only logged.
				ret = bulkRead(bulkRecv, 13);
				Log.d(logTag,
						"read(), bulkRecv packet size: " + 13 + ", ret: " + ret
								+ ", packet: "
								+ ImageUtils.toHexString(bulkRecv, 13));
				if (ret) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * 断开usb设备连接的Receiver
	 */
	private BroadcastReceiver detachReceiver = new UsbDetachReceiver(this);

	/**
	 * 接收USB权限Intent的Receiver
	 */
	private BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);
}
