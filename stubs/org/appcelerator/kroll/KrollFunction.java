/*
 * Stand-in for the Titanium SDK (a V8 JavaScript host and its Android glue, served by no registry):
 * only the members this app calls. No JavaScript runs here (README).
 */
package org.appcelerator.kroll;

import java.util.HashMap;

/** A JavaScript function handed to a proxy; the host that runs the JavaScript implements it. */
public interface KrollFunction
{
	void callAsync(KrollObject krollObject, HashMap args);
}
