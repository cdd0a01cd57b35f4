/*
 * Stand-in for the A370 kiosk vendor's JNI serial-port manager (android_serialport_api_2, served by no registry):
 * the fingerprint sensor's one node, /dev/ttyS1 at 57600 baud, opened through the serial stub (README).
 */
package android_serialport_api_2;

import android_serialport_api.a;

public class SerialPortManager
{
	public static final String DEVICE = "/dev/ttyS1";
	public static final int BAUDRATE = 57600;

	private static SerialPortManager instance;

	private final a port = new a(DEVICE, BAUDRATE);

	public static synchronized SerialPortManager getInstance()
	{
		if (instance == null) {
			instance = new SerialPortManager();
		}
		return instance;
	}

	public boolean isOpen()
	{
		return port.c();
	}

	public boolean openSerialPort()
	{
		try {
			port.a();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void closeSerialPort()
	{
		port.b();
	}

	public boolean write(byte[] data)
	{
		return isOpen() && port.a(data, data.length);
	}

	/** Reads exactly size bytes, waiting a bounded time for them. */
	public boolean read(byte[] buffer, int size)
	{
		return isOpen() && port.b(buffer, size);
	}
}
