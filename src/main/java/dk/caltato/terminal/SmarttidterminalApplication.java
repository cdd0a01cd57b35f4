/*
 * Application entry point that prepares the Titanium runtime before any activity starts. onCreate
 * installs the app metadata and the asset crypt, then registers the native bootstraps of four
 * external modules on a V8 runtime. Next it initialises Kroll with that runtime and finishes base
 * start-up. Last, it runs each module's static onAppCreate hook by reflection and records that
 * module's descriptive info. Any failure in these steps is rethrown unchecked, so the application
 * fails to start rather than running with a module half set up.
 */
package dk.caltato.terminal;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

public final class SmarttidterminalApplication extends TiApplication
{
  private static final String TAG = "SmarttidterminalApplication";
  
  public void onCreate() {
    super.onCreate();
    // appInfo must be assigned before postAppInfo so the base class publishes this app's metadata
    // rather than an unset value.
    appInfo = new SmarttidterminalAppInfo(this);
    postAppInfo();
    // Registers the asset crypt with KrollAssetHelper before the runtime exists, so it is in place
    // for later asset reads.
    KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
    V8Runtime v8Runtime = new V8Runtime();
    try {
      // Class.forName loads the bootstrap by name. The cast is unchecked, so it does not verify
      // that the class implements KrollExternalModule. A missing class raises
      // ClassNotFoundException here.
      v8Runtime.addExternalModule("dk.caltato.chinese.api", (Class<? extends KrollExternalModule>)Class.forName("dk.caltato.chinese.api.ApiModuleBootstrap"));
    }
    catch (Throwable e) {
      Log.e("SmarttidterminalApplication", "Failed to add external module: " + "dk.caltato.chinese.api.ApiModuleBootstrap");
      // RuntimeExceptions are rethrown unchanged and checked ones are wrapped. For example,
      // ClassNotFoundException becomes RuntimeException(cause), which aborts onCreate.
      throw (RuntimeException)((e instanceof RuntimeException) ? e : new RuntimeException(e));
    }
    try {
      v8Runtime.addExternalModule("ro.ralvator.okhttp", (Class<? extends KrollExternalModule>)Class.forName("ro.ralvator.okhttp.PcvOkhttpBootstrap"));
    }
    catch (Throwable e) {
      Log.e("SmarttidterminalApplication", "Failed to add external module: " + "ro.ralvator.okhttp.PcvOkhttpBootstrap");
      throw (RuntimeException)((e instanceof RuntimeException) ? e : new RuntimeException(e));
    }
    try {
      v8Runtime.addExternalModule("com.pcv.androidtools", (Class<? extends KrollExternalModule>)Class.forName("com.pcv.androidtools.PcvAndroidToolsBootstrap"));
    }
    catch (Throwable e) {
      Log.e("SmarttidterminalApplication", "Failed to add external module: " + "com.pcv.androidtools.PcvAndroidToolsBootstrap");
      throw (RuntimeException)((e instanceof RuntimeException) ? e : new RuntimeException(e));
    }
    try {
      v8Runtime.addExternalModule("ti.nfc", (Class<? extends KrollExternalModule>)Class.forName("ti.nfc.NfcBootstrap"));
    }
    catch (Throwable e) {
      Log.e("SmarttidterminalApplication", "Failed to add external module: " + "ti.nfc.NfcBootstrap");
      throw (RuntimeException)((e instanceof RuntimeException) ? e : new RuntimeException(e));
    }
    // All four external modules are added before KrollRuntime.init hands this runtime to Kroll.
    KrollRuntime.init(this, v8Runtime);
    // The onAppCreate hooks below run only after base start-up has completed.
    postOnCreate();
    try {
      final Class<?> clazz = Class.forName("dk.caltato.chinese.api.ApiModule");
      final Method method = clazz.getMethod("onAppCreate", TiApplication.class);
      // A null receiver works only because onAppCreate is static. getMethod also requires it to be
      // public and to take exactly one TiApplication.
      method.invoke(null, this);
    }
    catch (Throwable e) {
      Log.e("SmarttidterminalApplication", "Error invoking: " + "dk.caltato.chinese.api.ApiModule" + "." + "onAppCreate" + "()");
      // invoke wraps anything the hook throws in InvocationTargetException. For example, if the
      // hook throws IllegalStateException, that cause is rethrown directly instead of the wrapper.
      if (e instanceof InvocationTargetException && e.getCause() != null) {
        e = e.getCause();
      }
      throw (RuntimeException)((e instanceof RuntimeException) ? e : new RuntimeException(e));
    }
    // Each module's info is registered only after its hook has returned, so a failing hook leaves
    // no entry.
    KrollModule.addCustomModuleInfo(new KrollModuleInfo("caltato-chinese-api", "dk.caltato.chinese.api", "55fb4d3b-2857-4a12-afcd-c3e671c9098a", "2.2", "Module to access chinese api sensors (A370 related).", "Jane Doe", "Specify your license", "ExampleCo ltd"));
    try {
      final Class<?> clazz = Class.forName("ro.ralvator.okhttp.PcvOkhttpModule");
      final Method method = clazz.getMethod("onAppCreate", TiApplication.class);
      method.invoke(null, this);
    }
    catch (Throwable e) {
      Log.e("SmarttidterminalApplication", "Error invoking: " + "ro.ralvator.okhttp.PcvOkhttpModule" + "." + "onAppCreate" + "()");
      if (e instanceof InvocationTargetException && e.getCause() != null) {
        e = e.getCause();
      }
      throw (RuntimeException)((e instanceof RuntimeException) ? e : new RuntimeException(e));
    }
    KrollModule.addCustomModuleInfo(new KrollModuleInfo("pcv-okhttp", "ro.ralvator.okhttp", "e0c7866e-fdc9-46d5-80a8-779e2145b0ba", "1.0", "pcv-okhttp", "Jane Doe", "Specify your license", "Copyright (c) 2019 by Your Company"));
    try {
      final Class<?> clazz = Class.forName("com.pcv.androidtools.PcvAndroidToolsModule");
      final Method method = clazz.getMethod("onAppCreate", TiApplication.class);
      method.invoke(null, this);
    }
    catch (Throwable e) {
      Log.e("SmarttidterminalApplication", "Error invoking: " + "com.pcv.androidtools.PcvAndroidToolsModule" + "." + "onAppCreate" + "()");
      if (e instanceof InvocationTargetException && e.getCause() != null) {
        e = e.getCause();
      }
      throw (RuntimeException)((e instanceof RuntimeException) ? e : new RuntimeException(e));
    }
    KrollModule.addCustomModuleInfo(new KrollModuleInfo("pcv-android-tools", "com.pcv.androidtools", "912bf3c5-2df8-4380-8833-946547fad7ac", "2.0", "pcv-android-tools", "Jane Doe", "Specify your license", "Copyright (c) 2016 by Your Company"));
    // The nfc module has its info registered but no onAppCreate hook invoked.
    KrollModule.addCustomModuleInfo(new KrollModuleInfo("nfc", "ti.nfc", "50513178-f1da-40e1-8031-75c08db86d6f", "3.0.0", "Near Field Communication (NFC)", "John Roe", "Apache Public License v2", "Copyright (c) 2013 by Appcelerator, Inc."));
  }

  /**
   * The empty body replaces the inherited behaviour, so nothing is done here for this app.
   */
  @Override
  public void verifyCustomModules(TiRootActivity rootActivity)
  {
  }
}
