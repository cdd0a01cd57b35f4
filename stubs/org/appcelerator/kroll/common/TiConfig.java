/*
 * Stand-in for the Titanium SDK (a V8 JavaScript host and its Android glue, served by no registry):
 * only the members this app calls. No JavaScript runs here (README).
 */
package org.appcelerator.kroll.common;

public class TiConfig
{
	/** Debug logging, off in a production build. */
	public static boolean LOGD = false;
}
