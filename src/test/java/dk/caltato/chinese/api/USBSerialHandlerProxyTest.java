/*
 * The FTDI USB RFID reader on model 3280 kiosks, through FTDriver. The reader is a stand-in USB device
 * answering through a shadow of UsbDeviceConnection: each IN packet is two status bytes, then the UID of the
 * card shown to it, if any.
 */
package dk.caltato.chinese.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.elbelix.finger.print.DeviceUsbTest;

import dk.caltato.terminal.SmarttidterminalActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = USBSerialHandlerProxyTest.ShadowReaderConnection.class)
public class USBSerialHandlerProxyTest
{
	/**
	 * Stands in for UsbDeviceConnection in every class this test runs. Its state is static, so
	 * setUp resets it.
	 */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowReaderConnection
	{
		/**
		 * Each queued UID is returned by exactly one bulk read.
		 */
		static final Queue<byte[]> cards = new ConcurrentLinkedQueue<>();
		/**
		 * One entry per control transfer: the request type and value in hex, the request in
		 * decimal.
		 */
		static final List<String> controls = new CopyOnWriteArrayList<>();
		/**
		 * Counts bulk reads; it is updated by the proxy's reading thread and polled by the test.
		 */
		static volatile int reads;
		static volatile boolean closed;

		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force)
		{
			return true;
		}

		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
		{
			controls.add(Integer.toHexString(requestType) + " " + request + " " + Integer.toHexString(value));
			return 0;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
		{
			reads++;
			byte[] card = cards.poll();
			// Every read starts with the two status bytes 01 60. Without a card it returns 2; with
			// a 4-byte UID it returns 6.
			buffer[0] = 0x01;
			buffer[1] = 0x60;
			if (card == null) {
				return 2;
			}
			System.arraycopy(card, 0, buffer, 2, card.length);
			return 2 + card.length;
		}

		@Implementation
		protected void close()
		{
			closed = true;
		}
	}

	private final HandlerEvents onHandler = new HandlerEvents();
	private final UsbDevice reader = DeviceUsbTest.usbDevice("/dev/bus/usb/001/003", 0x0403, 0x6001, 64);
	private UsbManager usbManager;
	private USBSerialHandlerProxy proxy;

	@Before
	public void setUp()
	{
		// The static state outlives each test, so it is cleared before each one.
		ShadowReaderConnection.cards.clear();
		ShadowReaderConnection.controls.clear();
		ShadowReaderConnection.reads = 0;
		ShadowReaderConnection.closed = false;
		usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		Robolectric.buildActivity(SmarttidterminalActivity.class).setup();
		proxy = onHandler.create(new USBSerialHandlerProxy());
	}

	/**
	 * Waits until two more reads have happened, which shows the reading loop is running before a
	 * card is queued; it fails after 10 s.
	 */
	private void awaitReads()
	{
		long end = System.currentTimeMillis() + 10000;
		for (int reads = ShadowReaderConnection.reads; ShadowReaderConnection.reads < reads + 2; ) {
			assertTrue("the reader is read", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	@Test
	public void presentOnlyOnModel3280()
	{
		assertFalse(proxy.isPresent());
		ShadowBuild.setModel("3280");
		assertTrue(proxy.isPresent());
		proxy.stopAutoReader();
	}

	@Test
	public void reportsEachCardOnceWithin2SecondsUntilStopped() throws Exception
	{
		ShadowBuild.setModel("3280");
		shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
		proxy.SensorStart();
		// SensorStart sends exactly these three control transfers, in this order.
		assertEquals(Arrays.asList("40 0 0", "40 3 4138", "40 4 8"), ShadowReaderConnection.controls);
		awaitReads();
		ShadowReaderConnection.cards.add(new byte[] { 0x12, (byte) 0xAB, 0x03, (byte) 0xFE });
		// This reader reports the id as lower-case hex.
		assertEquals("12ab03fe", onHandler.await("action", "found").get("id"));
		// The same card read again within 2 s is not reported; the next distinct card is, and the
		// drain proves no duplicate arrived.
		ShadowReaderConnection.cards.add(new byte[] { 0x12, (byte) 0xAB, 0x03, (byte) 0xFE });
		ShadowReaderConnection.cards.add(new byte[] { 0x01, 0x02, 0x03, 0x04 });
		assertEquals("01020304", onHandler.await("action", "found").get("id"));
		assertTrue(onHandler.drain(100).isEmpty());

		proxy.stopAutoReader();
		// Stopping closes the connection, and reads then cease.
		assertTrue(ShadowReaderConnection.closed);
		awaitReadsStopped();
	}

	/**
	 * A read count that stays the same across 200 ms, after a first 200 ms pause, shows the
	 * reading loop has ended.
	 */
	private void awaitReadsStopped() throws InterruptedException
	{
		Thread.sleep(200);
		int reads = ShadowReaderConnection.reads;
		Thread.sleep(200);
		assertEquals(reads, ShadowReaderConnection.reads);
	}

	@Test
	public void withoutPermissionItDoesNotStartUntilPermitted() throws Exception
	{
		ShadowBuild.setModel("3280");
		// Without permission, SensorStart makes no control transfers and no reads.
		shadowOf(usbManager).addOrUpdateUsbDevice(reader, false);
		proxy.SensorStart();
		Thread.sleep(100);
		assertTrue(ShadowReaderConnection.controls.isEmpty());
		assertEquals(0, ShadowReaderConnection.reads);

		shadowOf(usbManager).addOrUpdateUsbDevice(reader, true);
		// Once permission is granted, a second SensorStart starts reading.
		proxy.SensorStart();
		awaitReads();
		proxy.closeUsbSerial();
		assertTrue(ShadowReaderConnection.closed);
		awaitReadsStopped();
	}
}
