/*
 * Stand-in for the fingerprint SDK vendor's JNI serial port (obfuscated as android_serialport_api.a, served by
 * no registry): the node opened through SerialPort; reads wait a bounded time, so a silent sensor fails (README).
 */
package android_serialport_api;

import java.io.IOException;

public class a
{
	private static final long READ_TIMEOUT_MS = 3000;

	private final String device;
	private final int baudrate;
	private SerialPort port;

	public a(String device, int baudrate)
	{
		this.device = device;
		this.baudrate = baudrate;
	}

	/** Opens the port. */
	public void a() throws SecurityException, IOException
	{
		port = new SerialPort(device, baudrate, 0);
	}

	/** Closes the port. */
	public void b()
	{
		if (port != null) {
			port.closeEx();
			port = null;
		}
	}

	/** Whether the port is open. */
	public boolean c()
	{
		return port != null;
	}

	/** Writes size bytes of buffer. */
	public boolean a(byte[] buffer, int size)
	{
		try {
			port.getOutputStream().write(buffer, 0, size);
			port.getOutputStream().flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Reads exactly size bytes into buffer, or says false when they don't come in time. */
	public boolean b(byte[] buffer, int size)
	{
		try {
			long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
			int got = 0;
			while (got < size) {
				int available = port.getInputStream().available();
				if (available > 0) {
					int n = port.getInputStream().read(buffer, got, Math.min(available, size - got));
					if (n < 0) {
						return false;
					}
					got += n;
				} else if (System.currentTimeMillis() > deadline) {
					return false;
				} else {
					Thread.sleep(2);
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
