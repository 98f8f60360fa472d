package com.ml.planik.android;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Delays run by a given fixed interval.
 */
public abstract class ThrottledAction {

	private final long intervalMs;
	private long lastRunNanos;
	private final Handler handler = new DelayHandler(this);
	private boolean pending = false;

	/**
	 * @param intervalMs interval to delay run by
	 */
	public ThrottledAction(long intervalMs) {
		this.intervalMs = intervalMs;
	}

	protected abstract void runAction();

	/**
	 * Requests run of an action.
	 *
	 * @param urgent
	 *            run action immediately?
	 * @return <code>true</code> if the run is deferred to a delayed {@link #runAction()} call; <code>false</code> if
	 *         urgent is <code>true</code> or the interval elapsed, in which case the caller runs the action itself.
	 */
	public boolean requestRun(boolean urgent) {
		// Elapsed milliseconds since the last direct run; lastRunNanos starts at 0, so the first
		// request usually runs at once.
		double delta = (double) (System.nanoTime() - lastRunNanos) / 1000000d;
		// A direct run does not cancel a queued delayed run, so runAction can still fire
		// afterwards.
		if (urgent || delta > intervalMs) {
			lastRunNanos = System.nanoTime();
			return false;
		} else {
			// At most one delayed message is queued; repeated requests collapse into it.
			if (!pending) {
				pending = true;
				handler.sendEmptyMessageDelayed(0, intervalMs);
			}
			return true;
		}
	}

	/**
	 * Holds its owner weakly so a queued message does not keep a discarded action alive.
	 */
	private static class DelayHandler extends Handler {
		private final WeakReference<ThrottledAction> owner;

		public DelayHandler(ThrottledAction owner) {
			this.owner = new WeakReference<ThrottledAction>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			final ThrottledAction h = owner.get();
			if (h == null) {
				return;
			}
			h.pending = false;
			h.runAction();
		}

	}

}
