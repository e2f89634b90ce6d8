package org.solmerio.lib.commons.function;

import java.util.concurrent.Callable;

/**
 * A {@link Runnable} that may throw a checked exception.
 */
@FunctionalInterface
public interface RunnableWithException<E extends Exception> {

	/** Runs this operation. */
	void run() throws E;

	/** Returns a runnable that does nothing. */
	static <E extends Exception> RunnableWithException<E> empty() {
		return () -> {
			// nothing to do
		};
	}

	/** Returns a callable that runs this runnable and returns null. */
	default Callable<Void> asCallable() {
		return () -> {
			run();
			return null;
		};
	}
}
