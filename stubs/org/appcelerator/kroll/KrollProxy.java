/*
 * Stand-in for the Titanium SDK (a V8 JavaScript host and its Android glue, served by no registry):
 * only the members this app calls. No JavaScript runs here (README).
 */
package org.appcelerator.kroll;

public class KrollProxy
{
	private final KrollDict properties = new KrollDict();
	private final KrollObject krollObject = new KrollObject();

	/** The arguments of the JavaScript create call: a dictionary among them becomes the proxy's properties. */
	public void handleCreationArgs(KrollModule createdInModule, Object[] args)
	{
		if (args != null) {
			for (Object arg : args) {
				if (arg instanceof KrollDict) {
					handleCreationDict((KrollDict) arg);
				}
			}
		}
	}

	public void handleCreationDict(KrollDict dict)
	{
		properties.putAll(dict);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public KrollObject getKrollObject()
	{
		return krollObject;
	}
}
