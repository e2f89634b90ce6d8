package org.solmerio.engine.index.run.shutdown;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ends the process in an orderly way: on {@link #shutdown(int)} it waits until no thread is in a
 * no-shutdown region of its {@link ShutdownLock}, runs the registered shutdown hooks and exits.
 */
public class ShutdownManager {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance. */
	private static final ShutdownManager INSTANCE = new ShutdownManager();

	/** All locks handed out. */
	private final List<ShutdownLock> locks = new ArrayList<>();

	/** Hooks run before exit. */
	private final List<Runnable> shutdownHooks = new ArrayList<>();

	/** Whether a shutdown has begun. */
	private boolean shuttingDown = false;

	/** Returns the singleton instance. */
	public static ShutdownManager getInstance() {
		return INSTANCE;
	}

	/** Returns a new lock for the calling component. */
	public synchronized ShutdownLock obtainShutdownLock() {
		ShutdownLock lock = new ShutdownLock(this);
		locks.add(lock);
		return lock;
	}

	/** Adds a hook that is run on shutdown, before the process exits. */
	public synchronized void addShutdownHook(Runnable hook) {
		shutdownHooks.add(hook);
	}

	/** Returns whether a shutdown has begun. */
	public synchronized boolean isShuttingDown() {
		return shuttingDown;
	}

	/** Shuts down with exit code 0. */
	public void shutdown() {
		shutdown(0);
	}

	/**
	 * Shuts down: waits until all no-shutdown regions are left, runs the hooks and exits the process
	 * with the given code. Only the first call does this; later calls return at once.
	 */
	public void shutdown(int exitCode) {
		List<Runnable> hooks;
		synchronized (this) {
			if (shuttingDown) {
				return;
			}
			shuttingDown = true;
			LOGGER.info("Shutdown requested with exit code " + exitCode + ", waiting for running work to finish");
			while (locks.stream().anyMatch(lock -> lock.isInNoShutdownRegion())) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			hooks = new ArrayList<>(shutdownHooks);
		}
		for (Runnable hook : hooks) {
			try {
				hook.run();
			} catch (RuntimeException e) {
				LOGGER.error("Shutdown hook failed: " + e.getMessage(), e);
			}
		}
		LogManager.shutdown();
		System.exit(exitCode);
	}

	/** Enters the lock's region; blocks for good once a shutdown has begun. */
	/* package */synchronized void enterRegion(ShutdownLock lock) {
		while (shuttingDown) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		lock.setInNoShutdownRegion(true);
	}

	/** Leaves the lock's region and wakes a waiting shutdown. */
	/* package */synchronized void exitRegion(ShutdownLock lock) {
		lock.setInNoShutdownRegion(false);
		notifyAll();
	}
}
