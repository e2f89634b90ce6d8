package org.solmerio.engine.index.run.util;

/**
 * Measures which share of time a thread is busy. The thread marks the start of busy and waiting
 * phases; {@link #getUtilization()} returns the busy share since its previous call.
 */
public class BusyTimer {

	/** Start of the current measuring interval (nano time). */
	private long intervalStart = System.nanoTime();

	/** Busy time accumulated in the current interval, not counting a running busy phase. */
	private long busyNanos = 0;

	/** Start of the running busy phase (nano time), or -1 while waiting. */
	private long busyPhaseStart = -1;

	/** Starts a busy phase; does nothing if one is running. */
	public synchronized void beginBusyPhase() {
		if (busyPhaseStart < 0) {
			busyPhaseStart = System.nanoTime();
		}
	}

	/** Ends a running busy phase. */
	public synchronized void beginWaitingPhase() {
		if (busyPhaseStart >= 0) {
			busyNanos += System.nanoTime() - busyPhaseStart;
			busyPhaseStart = -1;
		}
	}

	/**
	 * Returns the share of busy time (between 0 and 1) since the previous call (or the creation) and
	 * starts a new interval.
	 */
	public synchronized double getUtilization() {
		long now = System.nanoTime();
		long busy = busyNanos;
		if (busyPhaseStart >= 0) {
			busy += now - busyPhaseStart;
			busyPhaseStart = now;
		}
		long elapsed = now - intervalStart;
		intervalStart = now;
		busyNanos = 0;
		if (elapsed <= 0) {
			return 0;
		}
		return Math.min(1, (double) busy / elapsed);
	}
}
