/*
 * Stand-in for a Titanium module the app bundles (its Java and generated bootstrap, served by no registry):
 * only the members the app calls (README).
 */
package com.pcv.androidtools;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.titanium.TiApplication;

public class PcvAndroidToolsModule extends KrollModule
{
	public static TiApplication m_app;

	public static void onAppCreate(TiApplication app)
	{
		m_app = app;
	}
}
