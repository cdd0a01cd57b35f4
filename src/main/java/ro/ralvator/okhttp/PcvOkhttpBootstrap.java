/*
 * Kroll external-module bootstrap that passes module setup to native code.
 */
package ro.ralvator.okhttp;

import org.appcelerator.kroll.KrollExternalModule;

public class PcvOkhttpBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
		nativeBootstrap();
	}

	/**
	 * The body comes from a loaded native library. Calling it with none loaded throws
	 * UnsatisfiedLinkError.
	 */
	private native void nativeBootstrap();
}
