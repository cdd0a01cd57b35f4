/*
 * The SIBO RFID reader. A stand-in reader sits behind the SerialPort stand-in: after the auto-read
 * command it sends a 0x20 frame and then the UID frame of each card laid on it, until the stop command.
 */
package dk.caltato.chinese.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android_serialport_api.SerialDevice;
import android_serialport_api.ShadowSerialPort;

import dk.caltato.terminal.SmarttidterminalActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSerialPort.class, instrumentedPackages = "android_serialport_api")
public class SIBORfidHandlerProxyTest
{
	static class SiboReader extends SerialDevice
	{
		/**
		 * Set by valid command frames and read by layCard.
		 */
		volatile boolean autoReading;

		@Override
		protected void receive(byte[] frame)
		{
			// XORs the bytes from index 2 up to the third-to-last. For the stop frame 20 00 81 01
			// 00 7F 03 this gives 0x81 ^ 0x01 ^ 0x00 = 0x80, and ~0x80 is 0x7F, the frame's check
			// byte.
			byte bcc = 0;
			for (int i = 2; i < frame.length - 2; i++) {
				bcc ^= frame[i];
			}
			if (frame[0] == 0x20 && frame[frame.length - 1] == 0x03 && frame[frame.length - 2] == (byte) ~bcc) {
				// A valid frame whose third byte is 0x80 starts auto reading; any other valid
				// frame stops it.
				autoReading = (frame[2] & 0xFF) == 0x80;
			}
		}

		void layCard(byte[] uid)
		{
			// A card laid while the reader is not auto-reading sends nothing.
			if (autoReading) {
				reply(new byte[] { 0x20 });
				reply(uid);
			}
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final HandlerEvents onHandler = new HandlerEvents();

	@After
	public void tearDown()
	{
		SerialDevice.detachAll();
	}

	private SIBORfidHandlerProxy create(String... nodes)
	{
		Robolectric.buildActivity(SmarttidterminalActivity.class).setup();
		SIBORfidHandlerProxy proxy = onHandler.create(new SIBORfidHandlerProxy());
		// Overwrites the first entries of the proxy's node list, so it probes the given paths in
		// that order.
		System.arraycopy(nodes, 0, proxy.TTY_DEVS, 0, nodes.length);
		return proxy;
	}

	@Test
	public void autoReaderReportsEachCardUntilStopped() throws Exception
	{
		// Threads alive before the test, so reader threads started later can be counted.
		Set<Thread> others = Thread.getAllStackTraces().keySet();
		File node = folder.newFile("ttyS6");
		SiboReader reader = new SiboReader();
		reader.attach(node.getPath());
		// The first path does not exist, so the proxy must use the second.
		SIBORfidHandlerProxy proxy = create("/nonexistent/ttyS3", node.getPath());
		assertTrue(proxy.rfidPresent());

		proxy.Initialize();
		assertTrue(proxy.isPresent());
		proxy.sendCommands();
		// The 0x80 auto-read frame; its bytes 2–7 XOR to 0x81, whose complement 0x7E is the check
		// byte.
		assertArrayEquals(new byte[] { 0x20, 0x00, (byte) 0x80, 0x04, 0x07, 0x03, 0x01, 0x00, 0x7E, 0x03 },
			reader.written.toByteArray());
		proxy.startAutoReader();
		reader.layCard(new byte[] { 0x12, (byte) 0xAB, 0x03, (byte) 0xFE });
		assertEquals("12AB03FE", onHandler.await("action", "found").get("id"));

		proxy.stopAutoReader();
		byte[] written = reader.written.toByteArray();
		// The stop frame is the last 7 bytes written, and a card laid afterwards yields no event.
		assertArrayEquals(new byte[] { 0x20, 0x00, (byte) 0x81, 0x01, 0x00, 0x7F, 0x03 },
			Arrays.copyOfRange(written, written.length - 7, written.length));
		reader.layCard(new byte[] { 0x01, 0x02, 0x03, 0x04 });
		assertTrue(onHandler.drain(500).isEmpty());

		proxy.sendCommands();
		proxy.startAutoReader();
		// Starting twice must still leave only one reader thread running.
		proxy.startAutoReader();
		reader.layCard(new byte[] { 0x01, 0x02, 0x03, 0x04 });
		assertEquals("01020304", onHandler.await("action", "found").get("id"));
		assertEquals("one reader thread", 1, Thread.getAllStackTraces().keySet().stream()
			.filter(thread -> !others.contains(thread) && Arrays.toString(thread.getStackTrace()).contains("SIBORfid")).count());
	}

	@Test
	public void withoutANodeItIsNotPresent()
	{
		SIBORfidHandlerProxy proxy = create("/nonexistent/ttyS3", "/nonexistent/ttyS6");
		assertFalse(proxy.rfidPresent());
		proxy.Initialize();
		assertFalse(proxy.isPresent());
		// Stopping without ever starting must not throw.
		proxy.stopAutoReader();
	}
}
