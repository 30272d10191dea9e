/*
 * Repeats a task every 500 ms on the main thread: each tick runs the task and then reposts itself,
 * until stop() removes it.
 */
package com.teldeto.btsnewsongsfakelove;

import android.os.Handler;
import android.os.Looper;

/**	Runs a task every half second on the main thread, from start() until stop().	*/
public class BlinkTimer {
	private static final long PERIOD_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		};
	}

	void start() {
		// Dropping any pending tick first means a second start() restarts the delay instead of
		// running two chains at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
