package org.solmerio.engine.index.run.shutdown;

/**
 * Lock of one thread against shutdown: while the thread is in a no-shutdown region (e.g. writing
 * the results of a job), {@link ShutdownManager#shutdown(int)} waits before it ends the process.
 * Obtained from {@link ShutdownManager#obtainShutdownLock()}.
 */
public class ShutdownLock {

	/** The manager to notify when a region is left. */
	private final ShutdownManager manager;

	/** Whether the owner is in a no-shutdown region. */
	private boolean inNoShutdownRegion = false;

	/** Constructor. */
	/* package */ShutdownLock(ShutdownManager manager) {
		this.manager = manager;
	}

	/**
	 * Enters a no-shutdown region. If a shutdown has already begun, this blocks for good, as the
	 * process is about to end and no new work may start.
	 */
	public void enterNoShutdownRegion() {
		manager.enterRegion(this);
	}

	/** Leaves the no-shutdown region. */
	public void exitNoShutdownRegion() {
		manager.exitRegion(this);
	}

	/** Returns whether the owner is in a no-shutdown region. */
	public boolean isInNoShutdownRegion() {
		synchronized (manager) {
			return inNoShutdownRegion;
		}
	}

	/** Sets the region flag; called with the manager's lock held. */
	/* package */void setInNoShutdownRegion(boolean inNoShutdownRegion) {
		this.inNoShutdownRegion = inNoShutdownRegion;
	}
}
