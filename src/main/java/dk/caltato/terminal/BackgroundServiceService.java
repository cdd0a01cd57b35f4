/*
 * Titanium interval service that runs the bundled script backgroundService.js on a repeating
 * schedule.
 */
package dk.caltato.terminal;

import ti.modules.titanium.android.TiJSIntervalService;

/**
 * Interval service that runs backgroundService.js.
 */
public final class BackgroundServiceService extends TiJSIntervalService
{
    public BackgroundServiceService() {
        super("backgroundService.js");
    }
}
