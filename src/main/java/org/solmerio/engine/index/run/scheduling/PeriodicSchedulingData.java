package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the periodic scheduling ticks: points in time (seconds since the epoch, multiples of
 * {@link #TICK_INTERVAL_SECONDS}) at which periodic jobs may be due. Each tick is returned once.
 */
public class PeriodicSchedulingData {

	/** Distance of two ticks in seconds. Divides a minute, so every full minute is a tick. */
	public static final int TICK_INTERVAL_SECONDS = 10;

	/** The last tick returned; ticks up to it are done. */
	private long lastTick = currentTick();

	/** Returns the latest tick not after now. */
	private static long currentTick() {
		long nowSeconds = System.currentTimeMillis() / 1000;
		return nowSeconds - nowSeconds % TICK_INTERVAL_SECONDS;
	}

	/**
	 * Returns the ticks passed since the previous call (or since creation), oldest first; empty if
	 * none is due.
	 */
	public synchronized List<Integer> getPeriodicSchedulingTicks() {
		long now = currentTick();
		List<Integer> ticks = new ArrayList<>();
		for (long tick = lastTick + TICK_INTERVAL_SECONDS; tick <= now; tick += TICK_INTERVAL_SECONDS) {
			ticks.add((int) tick);
		}
		if (now > lastTick) {
			lastTick = now;
		}
		return ticks;
	}
}
