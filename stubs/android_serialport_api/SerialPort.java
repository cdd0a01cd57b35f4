/*
 * Stand-in for the card reader vendor's JNI serial port (android_serialport_api, served by no registry):
 * the device node opened as plain file streams; its line settings are left as the node has them (README).
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort
{
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(String device, int baudrate, int flags) throws SecurityException, IOException
	{
		File node = new File(device);
		if (!node.exists()) {
			throw new IOException("No such serial port: " + device);
		}
		if (!node.canRead() || !node.canWrite()) {
			throw new SecurityException("No access to serial port: " + device);
		}
		mFileInputStream = new FileInputStream(node);
		mFileOutputStream = new FileOutputStream(node);
	}

	public InputStream getInputStream()
	{
		return mFileInputStream;
	}

	public OutputStream getOutputStream()
	{
		return mFileOutputStream;
	}

	public void closeEx()
	{
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException ignored) {
		}
	}
}
