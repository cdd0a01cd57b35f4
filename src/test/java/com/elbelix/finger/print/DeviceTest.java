/*
 * The fingerprint SDK's Device as a caller uses it, over UART with a stand-in sensor behind the serial
 * stand-in. (Its USB connection: DeviceUsbTest.)
 */
package com.elbelix.finger.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android_serialport_api.SerialDevice;
import android_serialport_api.ShadowSerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each test runs against an SdkSensor attached to the serial node the Device opens; the shadow
 * hands the sensor's streams to the Device in place of a port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSerialPort.class, instrumentedPackages = "android_serialport_api")
public class DeviceTest
{
	private final SdkSensor sensor = new SdkSensor();
	private final Recorder recorder = new Recorder();
	private Device device;

	@Before
	public void setUp()
	{
		// Attached before the Device opens the node, or the shadow's constructor finds nothing
		// there.
		sensor.attach("/dev/ttyFP");
		device = new Device(RuntimeEnvironment.getApplication(), "/dev/ttyFP", 115200);
		device.open(recorder);
	}

	@After
	public void tearDown()
	{
		device.destory();
		SerialDevice.detachAll();
	}

	@Test
	public void connectsOverUartAndCloses()
	{
		recorder.await("connected");
		assertTrue(device.isOpend());
		assertTrue(device.connectionTest());
		device.close();
		assertFalse(device.isOpend());
		assertFalse(device.connectionTest());

		// No sensor sits on this node, so opening it throws and the test expects permissionDenied.
		Device missing = new Device(RuntimeEnvironment.getApplication(), "/dev/ttyNONE", 115200);
		missing.open(recorder);
		recorder.await("permissionDenied");
		assertFalse(missing.isOpend());
	}

	@Test
	public void capturesAnImage()
	{
		assertFalse(device.detectFinger());
		assertFalse(device.getBitmap());
		// With finger set, the sensor's image command succeeds; before, both calls report no
		// finger.
		sensor.finger = 5;
		assertTrue(device.detectFinger());
		assertTrue(device.getBitmap());
		int[] width = new int[1], height = new int[1];
		assertEquals(0, device.upLoadBitmap(0, new byte[64 * 64], width, height));
		assertEquals(64, width[0]);
		assertEquals(64, height[0]);

		device.recvBitmap(recorder);
		recorder.await("startRecv");
		recorder.await("endRecv");
		// Since await drops earlier calls, the progress and bitmap calls must come after endRecv.
		assertEquals("progress 100", recorder.await("progress 100"));
		assertEquals("bitmap 64x64", recorder.await("bitmap"));

		sensor.finger = null;
		device.recvBitmap(recorder);
		recorder.await("startRecv");
		// With no finger the receive keeps waiting until cancel ends it with ERR_FP_CANCEL.
		device.cancel();
		assertEquals("failed " + ErrorCode.ERR_FP_CANCEL, recorder.await("failed"));
	}

	@Test
	public void enrollsAtTheFirstEmptyIdRetakingABadStep()
	{
		sensor.library.put(1, SdkSensor.template(1));
		sensor.finger = 2;
		// Id 1 is taken, so enrolment must land on 2, and the first generate answers bad quality,
		// seen as step 1 repeated.
		sensor.badQuality = 1;
		device.enroll(true, recorder);
		recorder.await("step 1/3");
		recorder.await("bitmap 64x64");
		recorder.await("step 1/3 again");
		recorder.await("step 3/3");
		assertEquals("enrolled 2", recorder.await("enrolled"));
		assertArrayEquals(SdkSensor.template(2), sensor.library.get(2));

		sensor.info = "FP module v1.0 (3fp)";
		sensor.library.put(3, SdkSensor.template(3));
		// A second Device on the same node rereads the info; with "(3fp)" and ids 1 to 3 all
		// taken, no empty id remains.
		Device full = new Device(RuntimeEnvironment.getApplication(), "/dev/ttyFP", 115200);
		full.open(recorder);
		full.enroll(false, recorder);
		assertEquals("failed " + ErrorCode.ERR_EMPTY_ID_NOEXIST, recorder.await("failed"));
		full.destory();
	}

	@Test
	public void identifiesAndVerifiesById()
	{
		sensor.library.put(3, SdkSensor.template(3));
		sensor.finger = 3;
		device.identify(false, recorder);
		assertEquals("verified 3", recorder.await("verified"));
		// identify keeps running after a match: the next attempt with an unknown finger reports
		// -1, until cancel.
		sensor.finger = 4;
		assertEquals("verified -1", recorder.await("verified -1"));
		device.cancel();
		recorder.await("failed " + ErrorCode.ERR_FP_CANCEL);

		device.verify(3, true, recorder);
		recorder.await("bitmap");
		assertEquals("verified -1", recorder.await("verified"));
		sensor.finger = 3;
		device.verify(3, false, recorder);
		assertEquals("verified 3", recorder.await("verified"));
		int[] score = new int[1];
		assertEquals(0, device.verify(0, 3, score));
		assertEquals(100, score[0]);
		device.verify(9, false, recorder);
		// Id 9 holds no template; the test expects the Device to report ERR_ALL_TMPL_EMPTY.
		assertEquals("failed " + ErrorCode.ERR_ALL_TMPL_EMPTY, recorder.await("failed"));
	}

	@Test
	public void transfersTemplates()
	{
		sensor.library.put(3, SdkSensor.template(3));
		device.getChar(3, recorder);
		assertEquals("char 3", recorder.await("char"));
		assertArrayEquals(SdkSensor.template(3), recorder.template);
		device.getChar(4, recorder);
		assertEquals("failed " + ErrorCode.ERR_ALL_TMPL_EMPTY, recorder.await("failed"));

		device.setChar(SdkSensor.template(6), recorder);
		// setChar saves at the first empty id, here 1, as only 3 is taken.
		assertEquals("saved 1", recorder.await("saved"));
		assertArrayEquals(SdkSensor.template(6), sensor.library.get(1));

		sensor.finger = 3;
		device.matchEx(3, SdkSensor.template(3), false, recorder);
		assertEquals("matched 3", recorder.await("matched"));
		device.matchEx(3, SdkSensor.template(5), false, recorder);
		// Template 5 differs from the one made from finger 3, so the match fails with ERR_VERIFY.
		assertEquals("failed " + ErrorCode.ERR_VERIFY, recorder.await("failed"));

		byte[] template = new byte[SdkSensor.TEMPLATE_SIZE];
		// A round trip: template 8 goes into buffer 1, is stored as id 8, loaded into buffer 2 and
		// uploaded back.
		assertEquals(0, device.downChar(1, SdkSensor.template(8)));
		assertEquals(0, device.storeChar(1, 8, new int[1]));
		assertEquals(0, device.loadChar(2, 8));
		assertEquals(0, device.upChar(2, template));
		assertArrayEquals(SdkSensor.template(8), template);
		int[] duplicate = new int[1];
		// Buffer 2 holds the same template as id 8, so storing it as 9 is refused and id 8 is
		// returned.
		assertEquals(ErrorCode.ERR_DUPLICATION_ID, device.storeChar(2, 9, duplicate));
		assertEquals(8, duplicate[0]);
	}

	@Test
	public void managesTheLibrary()
	{
		assertEquals(50, device.getMaxCount());
		sensor.library.put(1, SdkSensor.template(1));
		sensor.library.put(2, SdkSensor.template(2));
		sensor.library.put(4, SdkSensor.template(4));
		// Id 4 is stored and also marked broken, which getBrokenIds reports as a count of 1
		// starting at 4.
		sensor.broken.add(4);
		assertEquals(3, device.getCount());
		assertEquals(3, device.getEmptyId(1, 50));
		assertEquals(-1, device.getEmptyId(1, 2));
		assertEquals(1, device.getStatus(2));
		int[] count = new int[1], first = new int[1];
		assertEquals(0, device.getBrokenIds(1, 50, count, first));
		assertEquals(1, count[0]);
		assertEquals(4, first[0]);

		assertTrue(device.removeId(2));
		assertEquals(0, device.getStatus(2));
		assertEquals(2, device.getCount());
		assertTrue(device.removeAll());
		assertTrue(sensor.library.isEmpty());
	}

	@Test
	public void readsAndChangesInfoAndSettings()
	{
		assertEquals("FP module v1.0 (50fp)", device.getDeviceInfo());
		assertTrue(device.setModuleSn("SN-0042"));
		assertEquals("SN-0042", device.getModuleSn());
		assertTrue(device.setIdNote(3, "Jane Doe"));
		assertEquals("Jane Doe", device.getIdNote(3));
		// 70000 needs more than 16 bits, so it travels as two words: low 4464, high 1.
		assertTrue(device.setParam(1, 70000));
		assertEquals(70000, device.getParam(1));
		// Parameter 2 was never set; the sensor answers ERR_INVALID_PARAM and the Device returns
		// -1.
		assertEquals(-1, device.getParam(2));
		assertTrue(device.sledCtrl(1));

		sensor.info = "FP module v1.0";
		Device plain = new Device(RuntimeEnvironment.getApplication(), "/dev/ttyFP", 115200);
		plain.open(recorder);
		// Without a count in the info, the Device falls back to 1700.
		assertEquals(1700, plain.getMaxCount());
		plain.destory();
	}
}
