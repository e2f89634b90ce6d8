package org.solmerio.engine.index.core.step;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Interface for parallel execution of a consumer.
 * 
 */
@Deprecated
public interface ExecuteInParallelBatchesFunction {

	/**
	 * Executes the given consumer after partitioning the inputs in batches of the specified size. The execution is done
	 * in parallel using multiple threads.
	 */
	<T> void executeParallelBatches(List<T> inputs, ConsumerWithException<List<T>, StorageException> batchProcessor,
			int batchSize) throws ExecutionException, StorageException;

	/** Creates an {@link ExecuteInParallelBatchesFunction} that does not use multiple threads at all. */
	@Deprecated
	public static ExecuteInParallelBatchesFunction createSingleThreadedExecutor() {
		return new ExecuteInParallelBatchesFunction() {
			@Override
			public <T> void executeParallelBatches(List<T> inputs,
					ConsumerWithException<List<T>, StorageException> batchProcessor,
					int batchSize) throws StorageException {
				// The batch size is ignored. The whole input goes to the processor in a single
				// call, even when it is empty.
				batchProcessor.accept(inputs);
			}
		};
	}

}
