/*
 * The Longfly RFID reader on /dev/ttyACM0. A stand-in reader sits behind the SerialPort stand-in and
 * answers the reader's commands from the card the test lays on it.
 */
package dk.caltato.chinese.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android_serialport_api.SerialDevice;
import android_serialport_api.ShadowSerialPort;

import dk.caltato.terminal.SmarttidterminalActivity;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSerialPort.class, instrumentedPackages = "android_serialport_api")
public class LongflyRfidHandlerProxyTest
{
	/** Answers "OK" (with the card's UID at bytes 5 to 8 for a search) while a card lies on it, "ER" while none does. */
	static class LongflyReader extends SerialDevice
	{
		/**
		 * Set by the test while the proxy reads; it is null when no card lies on the reader.
		 */
		volatile byte[] card;

		@Override
		protected void receive(byte[] bytes)
		{
			// Reads the card once so the check and the reply use the same value.
			byte[] uid = card;
			// Commands must start with 27 and 0x10; anything else, or having no card, gets "ER".
			if (bytes[0] != 27 || bytes[1] != 0x10 || uid == null) {
				reply(new byte[] { 'E', 'R' });
			} else if ((bytes[2] & 0xFF) == 0x80) {
				reply(new byte[] { 'O', 'K', 0, 4, 0, uid[0], uid[1], uid[2], uid[3] });
			} else {
				reply(new byte[] { 'O', 'K' });
			}
		}
	}

	private final HandlerEvents onHandler = new HandlerEvents();
	private final LongflyReader reader = new LongflyReader();
	private LongflyRfidHandlerProxy proxy;

	@Before
	public void setUp()
	{
		Robolectric.buildActivity(SmarttidterminalActivity.class).setup();
		reader.attach("/dev/ttyACM0");
		proxy = onHandler.create(new LongflyRfidHandlerProxy());
	}

	@After
	public void tearDown()
	{
		SerialDevice.detachAll();
	}

	@Test
	public void scanReportsTheCardSkipsEverySecondDetectionAndErrsWithoutOne() throws Exception
	{
		reader.card = new byte[] { 0x12, (byte) 0xAB, 0x03, (byte) 0xFE };
		// After a card is found, the port is closed again (open is false) and the id is upper-case
		// hex.
		assertTrue(proxy.scan());
		HashMap found = onHandler.await("action", "found");
		assertEquals("12AB03FE", found.get("id"));
		assertFalse(reader.open);
		// Waits up to 5 s for child processes of the JVM to end before asserting there are none.
		for (long end = System.currentTimeMillis() + 5000; ProcessHandle.current().children().count() > 0
			&& System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		assertEquals("the buzzer's shell has ended", 0, ProcessHandle.current().children().count());

		// Back-to-back scans alternate: the second reports "error", the third finds the card
		// again.
		proxy.scan();
		assertEquals("error", onHandler.await(e -> true).get("action"));
		proxy.scan();
		assertEquals("12AB03FE", onHandler.await(e -> true).get("id"));

		reader.card = null;
		// With no card the reader answers "ER", and the scan reports result "error".
		proxy.scan();
		assertEquals("error", onHandler.await(e -> true).get("result"));
	}

	@Test
	public void autoReaderReportsWhileACardLiesOnItUntilStopped() throws Exception
	{
		File node = new File("/dev/ttyACM0");
		// The node is created only if it is missing, and is deleted only in that case.
		boolean created = !node.exists() && node.createNewFile();
		try {
			assertTrue(proxy.rfidPresent());
			assertTrue(proxy.isPresent());
			// The auto reader starts with no device attached for 300 ms; drain then discards
			// whatever that period produced.
			SerialDevice.detachAll();
			proxy.startAutoReader();
			Thread.sleep(300);
			reader.attach("/dev/ttyACM0");
			onHandler.drain(500);
			reader.card = new byte[] { 0x01, 0x02, 0x03, 0x04 };
			assertEquals("01020304", onHandler.await("action", "found").get("id"));
			// A second "found" shows that reports repeat while the card stays; drain(0) clears the
			// rest.
			onHandler.await("action", "found");
			onHandler.drain(0);

			proxy.stopAutoReader();
			// After stopping, no events arrive for 1.2 s.
			assertTrue(onHandler.drain(1200).isEmpty());

			proxy.closeSerial();
			// closeSerial leaves no port open, yet startAutoReader still finds the card
			// afterwards.
			assertEquals(0, reader.openPorts);
			proxy.startAutoReader();
			onHandler.await("action", "found");
			proxy.stopAutoReader();
			SerialDevice.detachAll();
			// With the device detached, isPresent is false even though the node file still exists.
			assertFalse(proxy.isPresent());
		} finally {
			if (created) {
				node.delete();
			}
		}
	}
}
