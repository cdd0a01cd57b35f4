/*
 * Stand-in for the Titanium SDK (a V8 JavaScript host and its Android glue, served by no registry):
 * only the members this app calls. No JavaScript runs here (README).
 */
package org.appcelerator.kroll;

public interface KrollExternalModule
{
	void bootstrap();
}
