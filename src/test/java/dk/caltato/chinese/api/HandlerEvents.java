/* Test support: the JavaScript onHandler function a proxy is created with; it records each event. */
package dk.caltato.chinese.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.KrollProxy;

public class HandlerEvents implements KrollFunction
{
	public final List<HashMap> events = new ArrayList<>();

	/** Creates the proxy as the app's JavaScript does: with a dictionary holding this onHandler. */
	public <T extends KrollProxy> T create(T proxy)
	{
		KrollDict args = new KrollDict();
		args.put("onHandler", this);
		// The creation dictionary is passed as the first argument, as the app's JavaScript passes
		// it.
		proxy.handleCreationArgs(null, new Object[] { args });
		return proxy;
	}

	@Override
	public synchronized void callAsync(KrollObject krollObject, HashMap args)
	{
		events.add(args);
	}

	/** Runs the main looper until an event matches, and returns it. */
	public HashMap await(Predicate<HashMap> match)
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idling the main looper delivers events the proxy posts to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (this) {
				for (HashMap event : events) {
					if (match.test(event)) {
						// Only the matched event is removed, so events that came earlier stay
						// available to later awaits. The loop returns at once, so the removal does
						// not disturb the iteration.
						events.remove(event);
						return event;
					}
				}
			}
			SystemClock.sleep(5);
		}
		// The failure message lists every unmatched event to show what arrived instead.
		fail("no such event; had " + events);
		return null;
	}

	public HashMap await(String key, Object value)
	{
		return await(event -> value.equals(event.get(key)));
	}

	/** Runs the main looper for a while and returns what came meanwhile. */
	public synchronized List<HashMap> drain(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// wait releases the lock, so callAsync can still record events during the drain.
			wait(5);
		}
		List<HashMap> drained = new ArrayList<>(events);
		events.clear();
		return drained;
	}
}
