/*
 * Repeats a task on the main thread every 500 ms. Each run reposts itself, and the chain continues
 * until stopBlinking removes the pending post.
 */
package fr.lornelio.ahkamttajwid;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every half second while blinking, e.g. to blink the time label of a paused track.
 */
final class TimeBlinker implements Runnable {
	private static final long BLINK_INTERVAL_MILLIS = 500;

	private final Runnable task;
	private final Handler handler = new Handler(Looper.getMainLooper());

	TimeBlinker(Runnable task) {
		this.task = task;
	}

	void startBlinking() {
		// Removing any pending post first keeps a second start from running two chains at once.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stopBlinking() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		task.run();
		handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
	}
}
