/*
 * Holds the same key values as STConstants; both proxies use its onHandler key when reading the
 * creation dictionary.
 */
package dk.caltato.chinese.api;

public class STRFIDConstants {

	/** Prepare for Log */
	public static final String LCAT = "RFID Module";
	
	/** for Callback */
	public static final String PROPERTY_ON_HANDLER			= "onHandler";
	public static final String PROPERTY_WHAT				= "what";
	public static final String PROPERTY_ACTION				= "action";
	public static final String PROPERTY_RESULT				= "result";

	
}
