/*
 * Runs a listener on the main thread at a fixed interval for a set count, through repeated
 * postDelayed calls on one Runnable.
 */
package cn.zenrevik.offprint.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Fires a listener on the main thread every interval, a given number of times.
 */
public class KwTimer {

	public interface Listener {
		void onTimer(KwTimer t);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Listener listener;
	private int interval;
	private int remain;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The next tick is posted before the listener runs, so a stop() from the listener
			// still cancels it. start(1000, 3) fires at 1, 2 and 3 s; times of 0 or less still
			// fire once.
			remain--;
			if (remain > 0) {
				handler.postDelayed(this, interval);
			}
			listener.onTimer(KwTimer.this);
		}
	};

	public KwTimer(Listener listener) {
		this.listener = listener;
	}

	public void start(int intervalMs, int times) {
		// Stopping first makes a restart replace the pending tick instead of adding a second
		// chain.
		stop();
		interval = intervalMs;
		remain = times;
		handler.postDelayed(tick, intervalMs);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
