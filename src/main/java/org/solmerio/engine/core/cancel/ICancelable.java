package org.solmerio.engine.core.cancel;

/**
 * Interface for objects whose execution can be canceled.
 */
public interface ICancelable {

	/**
	 * Cancels the execution. Implementations decide how mayInterruptIfRunning affects work
	 * already running.
	 */
	void cancel(boolean mayInterruptIfRunning);

	/** Returns whether {@link #cancel(boolean)} was called. */
	boolean isCanceled();
}
