/*
 * Stand-in for the Titanium SDK (a V8 JavaScript host and its Android glue, served by no registry):
 * only the members this app calls. No JavaScript runs here (README).
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.lang.ref.WeakReference;

public abstract class TiApplication extends Application
{
	private static WeakReference<TiApplication> instance;
	private static WeakReference<Activity> currentActivity;

	protected ITiAppInfo appInfo;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = new WeakReference<>(this);
	}

	public static TiApplication getInstance()
	{
		return instance == null ? null : instance.get();
	}

	public static Activity getAppCurrentActivity()
	{
		return currentActivity == null ? null : currentActivity.get();
	}

	static void setCurrentActivity(Activity activity)
	{
		currentActivity = new WeakReference<>(activity);
	}

	public ITiAppInfo getAppInfo()
	{
		return appInfo;
	}

	protected void postAppInfo()
	{
		Log.i("TiApplication", appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getId() + ")");
	}

	/** The real host starts its analytics and lifecycle hooks here; the stand-in has none. */
	protected void postOnCreate()
	{
	}

	public void verifyCustomModules(TiRootActivity rootActivity)
	{
	}
}
