/*
 * Services are kept by class name in one map, so binding, delivery and callers of service() all
 * share one instance of each. The constructor creates AudioService and AudioCacheService and
 * registers their binders, so it must run before any activity binds. settle repeats rounds of
 * delivering started intents, draining each IntentService worker and the main looper, then
 * sleeping. close must run before the next Host, so receivers do not pile up in the shared local
 * broadcast manager.
 */
package com.teldeto.btsnewsongsfakelove;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of a run under Robolectric, as Android would do it: it builds each service the
 * app binds or starts once, hands the binders of AudioService and AudioCacheService to
 * bindService, and hands each started intent to the service it names.
 */
public final class Host {
	private final Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	public Host(final Application app) {
		this.app = app;
		final AudioService audio = service(AudioService.class);
		for (String action : new String[] { "START", "PLAY" }) {
			// Each action the app binds with gets its own entry, and all of them point at the one
			// AudioService's binder.
			bind(new Intent("com.teldeto.btsnewsongsfakelove.audio.action." + action, null, app, AudioService.class), audio);
		}
		bind(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), service(AudioCacheService.class));
	}

	private void bind(final Intent intent, final Service service) {
		// onBind runs once, at registration, so every later bind to this intent gets the same
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/**	The app's service of that class, created on first use.	*/
	public <T extends Service> T service(final Class<T> type) {
		// Keyed by class name, which is what a started intent's component gives back in settle.
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			// create() runs onCreate only; nothing is started until settle delivers an intent.
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return type.cast(controller.get());
	}

	/**
	 * Hands every started intent to its service and runs the services' workers and the main
	 * thread until nothing more is started; background tasks get a moment to post their results.
	 */
	@SuppressWarnings("unchecked")
	public void settle() {
		int quiet = 0;
		// Bounded at 500 rounds of at least 10 ms, about 5 s, so work that never stops cannot hang
		// the run.
		for (int round = 0; round < 500 && quiet < 3; round++) {
			boolean delivered = false;
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; delivered = true) {
				try {
					final Class<?> type = Class.forName(next.getComponent().getClassName());
					// The start id is the round number plus one, so it is always positive; all
					// intents delivered in one round share it.
					service((Class<? extends Service>)type).onStartCommand(next, 0, round + 1);
				} catch (ClassNotFoundException e) {
					// A started intent whose component class cannot be loaded means the run is set
					// up wrong, so it fails loudly.
					throw new IllegalStateException("No service " + next.getComponent(), e);
				}
			}
			for (ServiceController<? extends Service> controller : services.values()) {
				// An IntentService handles intents on its own looper; idling that looper runs what
				// it has queued before the main looper is drained.
				if (controller.get() instanceof IntentService) shadowOf(workerLooper((IntentService)controller.get())).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			// quiet counts rounds in a row with nothing delivered; three such rounds, about 30 ms,
			// end the loop.
			quiet = (delivered ? 0 : quiet + 1);
			try {
				// The sleep gives threads outside the loopers time to post their results before
				// the next round.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends settling early without an error.
				return;
			}
		}
	}

	/**	The thread an IntentService handles its intents on.	*/
	private static Looper workerLooper(final IntentService service) {
		try {
			// Reads IntentService's private looper field by name, so this depends on that field
			// existing; a missing field fails with IllegalStateException.
			final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			return (Looper)looper.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**	Destroys the services, so their receivers leave the shared local broadcast manager.	*/
	public void close() {
		// destroy runs each service's onDestroy, which is where they unregister.
		for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
	}
}
