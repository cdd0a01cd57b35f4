/*
 * Holds the callback property name and the key names used in the event dictionaries the handler
 * proxies send.
 */
package dk.caltato.chinese.api;

public class STConstants {

	/** Prepare for Log */
	public static final String LCAT = "Fingerprint Module";
	
	/** for Callback */
	public static final String PROPERTY_ON_HANDLER			= "onHandler";
	public static final String PROPERTY_WHAT				= "what";
	public static final String PROPERTY_ACTION				= "action";
	public static final String PROPERTY_RESULT				= "result";

	
}
