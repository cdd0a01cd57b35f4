/*
 * Root activity for the app; it uses the Titanium base behaviour unchanged.
 */
package dk.caltato.terminal;

import org.appcelerator.titanium.TiRootActivity;

public final class SmarttidterminalActivity extends TiRootActivity
{
}
