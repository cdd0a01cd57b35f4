/*
 * Holds process-wide state for the Titanium module: the application and a shared HandlerThread,
 * both set in onAppCreate, plus the message codes the fingerprint proxy's Handler switches on.
 */
package dk.caltato.chinese.api;

import android.os.HandlerThread;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class ApiModule extends KrollModule {

	public static TiApplication m_app = null;
	/**
	 * Null until onAppCreate runs; the proxy takes its Looper for AsyncFingerprint, so onAppCreate
	 * must come first.
	 */
	public static HandlerThread handlerThread;

	public static final int SHOW_PROGRESSDIALOG = 1;
	public static final int SHOW_FINGER_IMAGE = 2;
	public static final int SHOW_FINGER_MODEL = 3;
	public static final int REGISTER_SUCCESS = 4;
	public static final int REGISTER_FAIL = 5;
	public static final int VALIDATE_RESULT1 = 6;
	public static final int VALIDATE_RESULT_STORE= 7;
	public static final int UP_IMAGE_RESULT = 8;
	public static final int UP_IMAGE_FAIL = 9;
	/**
	 * The proxy's handler reports this code to JavaScript under VALIDATE_RESULT1's value.
	 */
	public static final int VALIDATE_RESULT2 = 100;

	// Standard Debugging variables
	private static final String TAG = "Fingerprint Module";

	public static void onAppCreate(TiApplication app)
	{
		Log.d(TAG, "Chinese API Module Created");
		m_app = app;

		handlerThread = new HandlerThread("handlerThread",Thread.MAX_PRIORITY);
		handlerThread.start();
	}
}
