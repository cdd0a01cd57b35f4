/*
 * The start: runs the kiosk app on Robolectric as the device would, and does the host's part that the app's
 * JavaScript would (README): `mvn -q test -Dtest=KioskStart [-Dkiosk.model=HR708F] [-Dkiosk.seconds=5]`.
 */
package dk.caltato.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import dk.caltato.chinese.api.FingerprintA370HandlerProxy;
import dk.caltato.chinese.api.LongflyRfidHandlerProxy;
import dk.caltato.chinese.api.SIBORfidHandlerProxy;
import dk.caltato.chinese.api.USBSerialHandlerProxy;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class KioskStart
{
	@Test
	public void run() throws Exception
	{
		// kiosk.model defaults to Build.MODEL. It is set before the activity is built, so the app
		// and the proxies see that model.
		ShadowBuild.setModel(System.getProperty("kiosk.model", Build.MODEL));
		Robolectric.buildActivity(SmarttidterminalActivity.class).setup();
		ITiAppInfo info = TiApplication.getInstance().getAppInfo();
		System.out.println(info.getName() + " " + info.getVersion() + " (" + info.getId() + ") on " + Build.MODEL
			+ ", current activity: " + TiApplication.getAppCurrentActivity().getClass().getSimpleName());
		// Prints the runtime's external modules and each custom module's name, version and id.
		System.out.println("external modules: " + ((V8Runtime) KrollRuntime.getInstance()).getExternalModules().keySet());
		for (KrollModuleInfo module : KrollModule.getCustomModuleInfoList()) {
			System.out.println("module " + module.getName() + " " + module.getVersion() + " (" + module.getId() + ")");
		}

		// Each proxy gets an onHandler that prints its events with this name.
		FingerprintA370HandlerProxy fingerprint = create(new FingerprintA370HandlerProxy(), "fingerprint");
		fingerprint.openSerialPort();
		fingerprint.initAsyncFingerprint();
		System.out.println("fingerprint sensor open: " + fingerprint.serialPortIsOpen());
		// On HR708F and S70L the port is only opened and initialised; on other models validate2
		// then waits for a finger during the run.
		if (!Build.MODEL.equals("HR708F") && !Build.MODEL.equals("S70L")) {
			fingerprint.fingerprintValidate2();
		}

		LongflyRfidHandlerProxy longfly = create(new LongflyRfidHandlerProxy(), "longfly");
		// Longfly reads only when both rfidPresent and isPresent are true.
		if (longfly.rfidPresent() && longfly.isPresent()) {
			longfly.startAutoReader();
			System.out.println("longfly: present, reading");
		} else {
			System.out.println("longfly: absent");
		}
		SIBORfidHandlerProxy sibo = create(new SIBORfidHandlerProxy(), "sibo");
		// Initialize, sendCommands and startAutoReader run in the same order the SIBO test uses;
		// isPresent is printed afterwards.
		if (sibo.rfidPresent()) {
			sibo.Initialize();
			sibo.sendCommands();
			sibo.startAutoReader();
		}
		System.out.println("sibo: " + (sibo.isPresent() ? "reading" : "absent"));
		USBSerialHandlerProxy usb = create(new USBSerialHandlerProxy(), "usb");
		// The USB reader starts only when isPresent is true, which the USB test shows happens only
		// on model 3280.
		if (usb.isPresent()) {
			usb.SensorStart();
			System.out.println("usb: present, started");
		} else {
			System.out.println("usb: absent");
		}

		// Idles the main looper every 20 ms for kiosk.seconds seconds (default 5), so events
		// posted by the readers reach the printing onHandlers. No reader is stopped before the run
		// ends.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("kiosk.seconds", 5);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("stopped after " + Integer.getInteger("kiosk.seconds", 5) + " s");
	}

	/** Creates a proxy as the app's JavaScript does, with an onHandler that prints each event. */
	private static <T extends KrollProxy> T create(T proxy, final String name)
	{
		KrollDict args = new KrollDict();
		args.put("onHandler", new KrollFunction() {
			@Override
			public void callAsync(KrollObject krollObject, HashMap event)
			{
				System.out.println(name + " event: " + event);
			}
		});
		// Hands over the dictionary with onHandler the way HandlerEvents.create does.
		proxy.handleCreationArgs(null, new Object[] { args });
		return proxy;
	}
}
