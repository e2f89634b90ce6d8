package org.solmerio.engine.index.run.shutdown;

/**
 * A thread that runs {@link #loop()} over and over until it is asked to exit by
 * {@link #prepareExit()} or the {@link ShutdownManager} shuts down.
 */
public abstract class ShutdownManagerAwareThread extends Thread {

	/** Set once the thread should end after the current iteration. */
	private volatile boolean exitRequested = false;

	/** Runs the loop until exit is requested. */
	@Override
	public void run() {
		while (!exitRequested && !ShutdownManager.getInstance().isShuttingDown()) {
			loop();
		}
	}

	/** One iteration of the thread's work. */
	protected abstract void loop();

	/** Asks the thread to end after the current iteration and interrupts a waiting one. */
	public void prepareExit() {
		exitRequested = true;
		interrupt();
	}

	/** Returns whether exit was requested. */
	protected boolean isExitRequested() {
		return exitRequested;
	}
}
