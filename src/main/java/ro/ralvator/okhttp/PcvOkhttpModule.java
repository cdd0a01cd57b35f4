/*
 * Holds a static reference to the running application. SmarttidterminalApplication sets it by
 * invoking onAppCreate by reflection during start-up, and until that call m_app is null.
 */
package ro.ralvator.okhttp;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;

public class PcvOkhttpModule extends KrollModule
{
	private static final String LCAT = "PcvOkhttpModule";

	private static final boolean DBG = TiConfig.LOGD;

	public static TiApplication m_app;//Reference to the global app.

	public static void onAppCreate(TiApplication app)
	{
		m_app = app;
	}
}
