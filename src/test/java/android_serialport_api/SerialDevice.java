/*
 * Test support: a device on a serial line, behind ShadowSerialPort. What the host writes goes to receive();
 * what the device answers with reply() comes back one frame a read, as a line delivers it.
 */
package android_serialport_api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class SerialDevice
{
	/**
	 * Shared by all tests through the node path; detachAll in teardown empties it.
	 */
	private static final Map<String, SerialDevice> NODES = new ConcurrentHashMap<>();

	public volatile boolean open;
	/** Ports opened on it and not yet closed. */
	public volatile int openPorts;
	/** Everything the host wrote, in order. */
	public final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
	/**
	 * Reads never go past the current frame's end, so each read returns at most one reply's
	 * remainder.
	 */
	private byte[] frame;
	private int position;

	static SerialDevice at(String node)
	{
		return NODES.get(node);
	}

	public SerialDevice attach(String node)
	{
		NODES.put(node, this);
		return this;
	}

	public static void detachAll()
	{
		NODES.clear();
	}

	/** Opening the line flushes what it held, as the vendor's library does. */
	public synchronized void opened()
	{
		// Drops queued frames and a partly read one, so nothing from before an open reaches the
		// new port.
		frames.clear();
		frame = null;
		open = true;
		openPorts++;
	}

	/** Bytes the host wrote. */
	protected abstract void receive(byte[] bytes);

	protected void reply(byte[] bytes)
	{
		frames.add(bytes);
	}

	public final OutputStream output = new OutputStream() {
		@Override
		public void write(int b)
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len)
		{
			byte[] bytes = new byte[len];
			System.arraycopy(b, off, bytes, 0, len);
			// Holding the device lock keeps receive() in write order and apart from opened() and
			// closing.
			synchronized (SerialDevice.this) {
				written.write(bytes, 0, len);
				receive(bytes);
			}
		}
	};

	public final InputStream input = new InputStream() {
		@Override
		public int read()
		{
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len)
		{
			try {
				// Blocks in 50 ms polls until a frame comes; once closed with no frame in hand it
				// returns -1, even with frames queued.
				while (frame == null) {
					if (!open) {
						return -1;
					}
					frame = frames.poll(50, TimeUnit.MILLISECONDS);
					position = 0;
				}
			} catch (InterruptedException e) {
				return -1;
			}
			int n = Math.min(len, frame.length - position);
			System.arraycopy(frame, position, b, off, n);
			position += n;
			if (position == frame.length) {
				frame = null;
			}
			return n;
		}

		@Override
		public synchronized int available()
		{
			// Never blocks: it takes the next queued frame only when one is there.
			if (frame == null) {
				frame = frames.poll();
				position = 0;
			}
			return frame == null ? 0 : frame.length - position;
		}
	};
}
