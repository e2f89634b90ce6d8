package org.solmerio.lib.commons.concurrent;

/**
 * Static helper methods for threads.
 */
public final class ThreadUtils {

	private ThreadUtils() {
		// static helpers only
	}

	/**
	 * Sleeps for the given time. If the thread is interrupted, the sleep ends early and the thread's interrupt
	 * flag is set again, so callers that check it can stop.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
