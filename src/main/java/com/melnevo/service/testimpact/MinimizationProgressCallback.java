package com.melnevo.service.testimpact;

import org.solmerio.engine.persistence.store.StorageException;

/** Interface for receiving callbacks on the progress of the test selection. */
public interface MinimizationProgressCallback extends AutoCloseable {

	/** Called when a new process is started. */
	MinimizationProgressCallback processStarts(String processDescription) throws InterruptedException, StorageException;

	/** Called when the started process has ended. */
	void processDone() throws InterruptedException, StorageException;

	/**
	 * Set how many steps the process needs to completed.<br>
	 * This value should be calculated as the sum of all maxSteps values of all directly sub processes.
	 */
	void setProcessMaxSteps(int maxSteps) throws InterruptedException, StorageException;

	/**
	 * Report the progress of the started process.
	 */
	void reportProgress(int step, int maxSteps) throws InterruptedException, StorageException;

	/**
	 * Report the progress of the started process using the given step and the previously configured max steps.
	 */
	void reportProgress(int step) throws InterruptedException, StorageException;

	/** Report the progress of the started process. */
	void reportProgress() throws InterruptedException, StorageException;

	/** If the process has been canceled, interrupt the active thread. */
	void interruptIfCancelled() throws InterruptedException, StorageException;

	/** Mark the current process as completed. */
	@Override
	default void close() throws InterruptedException, StorageException {
		// Closing ends the process. The callback returned by processStarts can therefore be used
		// in try-with-resources, which calls processDone when the block exits, even on an
		// exception.
		processDone();
	}

	/** Dummy implementation when this feature is not needed. */
	static MinimizationProgressCallback dummy() {
		// Every method does nothing, and processStarts returns this same instance. Nested
		// processes and close() therefore have no effect.
		return new MinimizationProgressCallback() {
			@Override
			public MinimizationProgressCallback processStarts(String processDescription) {
				return this;
			}

			@Override
			public void processDone() {
				// do nothing
			}

			@Override
			public void setProcessMaxSteps(int maxSteps) {
				// do nothing
			}

			@Override
			public void reportProgress(int step, int maxSteps) {
				// do nothing
			}

			@Override
			public void reportProgress(int step) {
				// do nothing
			}

			@Override
			public void reportProgress() throws InterruptedException, StorageException {
				// do nothing
			}

			// This never interrupts, so work driven by the dummy cannot be cancelled.
			@Override
			public void interruptIfCancelled() {
				// do nothing
			}
		};
	}
}
