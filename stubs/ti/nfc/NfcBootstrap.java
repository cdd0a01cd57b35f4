/*
 * Stand-in for a Titanium module the app bundles (its Java and generated bootstrap, served by no registry):
 * only the members the app calls (README).
 */
package ti.nfc;

import org.appcelerator.kroll.KrollExternalModule;

public class NfcBootstrap implements KrollExternalModule
{
	// The real one binds the module to V8 through its generated native library.
	@Override
	public void bootstrap()
	{
	}
}
