/*
 * Titanium calls bootstrap() to load this external module, which delegates straight to a native
 * method.
 */
package dk.caltato.chinese.api;

import org.appcelerator.kroll.KrollExternalModule;

public class ApiModuleBootstrap implements KrollExternalModule {

	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
