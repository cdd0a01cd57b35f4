/*
 * Test shadow of the SerialPort stand-in: opens the SerialDevice the test attached to the node, in place of
 * the node itself (needs @Config(instrumentedPackages = "android_serialport_api")).
 */
package android_serialport_api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SerialPort.class)
public class ShadowSerialPort
{
	private SerialDevice device;
	private boolean closed;

	@Implementation
	protected void __constructor__(String node, int baudrate, int flags) throws IOException
	{
		// A node with no attached device fails like a missing port.
		device = SerialDevice.at(node);
		if (device == null) {
			throw new IOException("No such serial port: " + node);
		}
		device.opened();
	}

	@Implementation
	protected InputStream getInputStream()
	{
		return device.input;
	}

	@Implementation
	protected OutputStream getOutputStream()
	{
		return device.output;
	}

	@Implementation
	protected void closeEx()
	{
		synchronized (device) {
			// The flag makes a second close leave openPorts unchanged.
			if (!closed) {
				device.openPorts--;
			}
			closed = true;
		}
		// open belongs to the device, so closing any port ends blocked reads through every port on
		// it.
		device.open = false;
	}
}
