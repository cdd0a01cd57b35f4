/*
 * The fingerprint proxy: on A370 kiosks AsyncFingerprint over SerialPortManager, with a stand-in
 * AS608 sensor behind the SerialPort stand-in; on HR708F the SDK's Device, with the SDK's stand-in sensor.
 */
package dk.caltato.chinese.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import android_serialport_api.SerialDevice;
import android_serialport_api.ShadowSerialPort;
import android_serialport_api_2.SerialPortManager;

import com.elbelix.finger.print.SdkSensor;

import dk.caltato.terminal.SmarttidterminalActivity;

import java.util.HashMap;

import org.appcelerator.titanium.TiBlob;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSerialPort.class, instrumentedPackages = "android_serialport_api")
public class FingerprintA370HandlerProxyTest
{
	/**
	 * Receives every onHandler event of the proxy; each await removes the event it returns, so
	 * later awaits see only newer events.
	 */
	private final HandlerEvents onHandler = new HandlerEvents();
	private final As608Sensor sensor = new As608Sensor();
	private FingerprintA370HandlerProxy proxy;

	@Before
	public void setUp()
	{
		// The app's activity is built and set up before each proxy is created.
		Robolectric.buildActivity(SmarttidterminalActivity.class).setup();
		// Puts the sensor at the device path that SerialPortManager opens, so the proxy's packets
		// reach it.
		sensor.attach(SerialPortManager.DEVICE);
		proxy = onHandler.create(new FingerprintA370HandlerProxy());
	}

	@After
	public void tearDown()
	{
		// Closing the port and detaching every device means the next test starts with nothing
		// attached.
		proxy.closeSerialPort();
		SerialDevice.detachAll();
	}

	/**
	 * Opens the port before starting AsyncFingerprint; the fingerprint calls in these tests come
	 * after this.
	 */
	private void open()
	{
		proxy.openSerialPort();
		proxy.initAsyncFingerprint();
	}

	private HashMap awaitWhat(int what)
	{
		return onHandler.await("what", what);
	}

	/**
	 * Validation results are recognised by their "matched" key rather than by a "what" code.
	 */
	private HashMap awaitValidation()
	{
		return onHandler.await(event -> event.containsKey("matched"));
	}

	@Test
	public void registerGivesImagesAndModelAndRegister2StoresItAtTheFirstFreePage()
	{
		open();
		// The finger is placed before registering, so capture does not wait.
		sensor.finger = 7;
		proxy.fingerprintRegister();
		// Events arrive in this order: progress, image, model, then success.
		awaitWhat(ApiModule.SHOW_PROGRESSDIALOG);
		Bitmap image = ((TiBlob) awaitWhat(ApiModule.SHOW_FINGER_IMAGE).get("msg")).getImage();
		// 256 by 288 are the sensor's default width and height.
		assertEquals(256, image.getWidth());
		assertEquals(288, image.getHeight());
		HashMap model = awaitWhat(ApiModule.SHOW_FINGER_MODEL);
		// The model equals template(7) because GenChar built it from finger 7.
		assertArrayEquals(As608Sensor.template(7), ((TiBlob) model.get("msg")).getBytes());
		// The plain register reports no page and stores nothing.
		assertFalse(awaitWhat(ApiModule.REGISTER_SUCCESS).containsKey("pageId"));
		assertTrue(sensor.pages.isEmpty());

		// Pages 0 and 1 are taken, so the first free page is 2.
		sensor.pages.put(0, As608Sensor.template(1));
		sensor.pages.put(1, As608Sensor.template(2));
		proxy.fingerprintRegister2();
		assertEquals(2, awaitWhat(ApiModule.REGISTER_SUCCESS).get("pageId"));
		assertArrayEquals(As608Sensor.template(7), sensor.pages.get(2));
	}

	@Test
	public void stopEndsTheWaitForAFingerAndRegisterFails()
	{
		open();
		// No finger lies on the sensor, so register2 waits until it is stopped and then reports
		// REGISTER_FAIL.
		proxy.fingerprintRegister2();
		awaitWhat(ApiModule.SHOW_PROGRESSDIALOG);
		proxy.stopAsyncFingerprint();
		awaitWhat(ApiModule.REGISTER_FAIL);
		assertTrue(sensor.pages.isEmpty());

		// a stop followed at once by the next call still ends the wait, and the next call takes the finger
		proxy.fingerprintValidate2();
		awaitWhat(ApiModule.SHOW_PROGRESSDIALOG);
		proxy.stopAsyncFingerprint();
		proxy.fingerprintRegister();
		assertEquals(-1, awaitValidation().get("r"));
		sensor.finger = 6;
		awaitWhat(ApiModule.REGISTER_SUCCESS);
	}

	@Test
	public void validateMatchesTheFingerAgainstTheRegisteredModel()
	{
		open();
		// The same finger for register and validate gives equal buffers, so Match reports matched;
		// finger 4 gives different buffers.
		sensor.finger = 3;
		proxy.fingerprintRegister();
		awaitWhat(ApiModule.REGISTER_SUCCESS);
		proxy.fingerprintValidate();
		assertEquals(true, awaitValidation().get("matched"));
		sensor.finger = 4;
		proxy.fingerprintValidate();
		assertEquals(false, awaitValidation().get("matched"));
	}

	@Test
	public void validate2IdentifiesTheFingerOnTheSmallSensor()
	{
		// The size and the stored page are set before opening. Page 5 holds finger 3's template,
		// so Search answers page 5 as r.
		sensor.width = 192;
		sensor.height = 192;
		sensor.pages.put(5, As608Sensor.template(3));
		open();
		proxy.setFingerprintTypeSmall();
		sensor.finger = 3;
		proxy.fingerprintValidate2();
		assertEquals(192, ((TiBlob) awaitWhat(ApiModule.SHOW_FINGER_IMAGE).get("msg")).getImage().getWidth());
		HashMap found = awaitValidation();
		assertEquals(true, found.get("matched"));
		assertEquals(5, found.get("r"));
		// Finger 4 is on no page, so Search fails and r is -1.
		sensor.finger = 4;
		proxy.fingerprintValidate2();
		HashMap unknown = awaitValidation();
		assertEquals(false, unknown.get("matched"));
		assertEquals(-1, unknown.get("r"));
	}

	@Test
	public void calibrationAndEmptyReportSuccessOrFailure()
	{
		open();
		// A stored page lets the test see that Empty really clears pages.
		sensor.pages.put(1, As608Sensor.template(1));
		proxy.fingerprintCalibration();
		assertEquals("success", onHandler.await("action", "calibration").get("result"));
		proxy.fingerprintEmpty();
		assertEquals("success", onHandler.await("action", "empty").get("result"));
		assertTrue(sensor.pages.isEmpty());

		// With the port closed, both calibration and empty report "fail".
		proxy.closeSerialPort();
		proxy.fingerprintCalibration();
		assertEquals("fail", onHandler.await("action", "calibration").get("result"));
		proxy.fingerprintEmpty();
		assertEquals("fail", onHandler.await("action", "empty").get("result"));
	}

	@Test
	public void onHr708fTheSdkDeviceCapturesAnImage()
	{
		ShadowBuild.setModel("HR708F");
		// The model is set first; the SDK sensor is then attached at /dev/ttyMT1, the path the
		// proxy opens under this model.
		SdkSensor sdkSensor = new SdkSensor();
		sdkSensor.attach("/dev/ttyMT1");
		proxy.openSerialPort();
		assertTrue(proxy.serialPortIsOpen());
		sdkSensor.finger = 1;
		// initAsyncFingerprint alone runs a capture here: two progress messages, a 64-pixel-wide
		// image and pageId 1.
		proxy.initAsyncFingerprint();
		assertEquals("Scanning", awaitWhat(ApiModule.SHOW_PROGRESSDIALOG).get("msg"));
		assertEquals("Printing", awaitWhat(ApiModule.SHOW_PROGRESSDIALOG).get("msg"));
		assertEquals(64, ((TiBlob) awaitWhat(ApiModule.SHOW_FINGER_IMAGE).get("msg")).getImage().getWidth());
		assertEquals(1, awaitWhat(ApiModule.REGISTER_SUCCESS).get("pageId"));

		proxy.closeSerialPort();
		assertFalse(proxy.serialPortIsOpen());
		// After closing the port, init reports REGISTER_FAIL.
		proxy.initAsyncFingerprint();
		awaitWhat(ApiModule.REGISTER_FAIL);
	}
}
