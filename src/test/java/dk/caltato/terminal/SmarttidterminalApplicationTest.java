/* App start: the manifest's application as Robolectric starts it, its root activity and its service. */
package dk.caltato.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pcv.androidtools.PcvAndroidToolsModule;

import dk.caltato.chinese.api.ApiModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.ralvator.okhttp.PcvOkhttpModule;

@RunWith(RobolectricTestRunner.class)
public class SmarttidterminalApplicationTest
{
	@Test
	public void startRegistersTheModulesRunsTheRootActivityAndTheService()
	{
		// Robolectric builds the manifest's application and runs its onCreate before the test;
		// TiApplication.onCreate keeps a weak reference to it, which getInstance returns.
		TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SmarttidterminalApplication);
		assertSame(app, TiApplication.getInstance());

		// getExternalModules is backed by a LinkedHashMap, so its keys come back in registration
		// order and this checks the order as well as the names.
		assertEquals(Arrays.asList("dk.caltato.chinese.api", "ro.ralvator.okhttp", "com.pcv.androidtools", "ti.nfc"),
			new ArrayList<>(((V8Runtime) KrollRuntime.getInstance()).getExternalModules().keySet()));
		assertSame(app, ApiModule.m_app);
		assertTrue(ApiModule.handlerThread.isAlive());
		assertSame(app, PcvOkhttpModule.m_app);
		assertSame(app, PcvAndroidToolsModule.m_app);
		// The custom module info list is static and only grows, so only its last four entries are
		// compared; with fewer than four, subList throws.
		List<KrollModuleInfo> infos = KrollModule.getCustomModuleInfoList();
		List<String> ids = new ArrayList<>();
		for (KrollModuleInfo info : infos.subList(infos.size() - 4, infos.size())) {
			ids.add(info.getId());
		}
		assertEquals(Arrays.asList("dk.caltato.chinese.api", "ro.ralvator.okhttp", "com.pcv.androidtools", "ti.nfc"), ids);

		// TiRootActivity.onCreate records the current activity, so the next check holds only if
		// setup's create step reaches that call.
		SmarttidterminalActivity activity = Robolectric.buildActivity(SmarttidterminalActivity.class).setup().get();
		assertSame(activity, TiApplication.getAppCurrentActivity());
		// create runs only the service's onCreate, not onStartCommand.
		assertNotNull(Robolectric.buildService(BackgroundServiceService.class).create().get());
	}
}
