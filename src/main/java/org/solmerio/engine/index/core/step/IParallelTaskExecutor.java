package org.solmerio.engine.index.core.step;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Instances of this interface are used to create and execute parallel tasks. Multiple batches of tasks can be executed
 * simultaneously.
 * 
 */
public interface IParallelTaskExecutor {

	/** Default batch size. */
	int BATCH_SIZE = 10;

	/**
	 * Processes the given input consumer in parallel batches of the given size.
	 */
	public default <T> void processInParallelBatches(
			List<T> input,
			ConsumerWithException<List<T>, ?> batchProcessor,
			int batchSize)
			throws InterruptedException, ExecutionException {

		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(batchProcessor, () -> String.format("Expected \"%s\" to be not null", "batchProcessor"));
		CCSMAssert.isTrue(batchSize > 0, () -> String.format("Expected \"%s\" to be positive", "batchSize"));

		// Batches are consecutive views of the input. For example, 25 inputs with size 10 give 10,
		// 10 and 5. The input must not be structurally modified while the batches run.
		List<List<T>> batches = Lists.partition(input, batchSize);
		processInParallel(batches, batchProcessor);
	}

	/**
	 * Processes the given input in parallel.
	 */
	public default <T> void processInParallel(
			List<T> input,
			ConsumerWithException<T, ?> elementProcessor)
			throws ExecutionException, InterruptedException {

		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(elementProcessor,
				() -> String.format("Expected \"%s\" to be not null", "elementProcessor"));

		// Each consumer call becomes a task that returns null, and the results are discarded by
		// executeInParallel.
		List<Callable<Void>> callables = CollectionUtils.map(input, item -> () -> {
			elementProcessor.accept(item);
			return null;
		});

		executeInParallel(callables);
	}

	/**
	 * Computes the given batch computer in parallel batches of the given size. The results are combined using the
	 * given collector.
	 */
	public default <T, A, R> R computeInParallelBatches(
			List<T> input,
			FunctionWithException<List<T>, A, ?> batchComputer,
			Collector<A, ?, R> collector,
			int batchSize)
			throws ExecutionException, InterruptedException {

		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(batchComputer, () -> String.format("Expected \"%s\" to be not null", "batchComputer"));
		CCSMAssert.isNotNull(collector, () -> String.format("Expected \"%s\" to be not null", "collector"));
		CCSMAssert.isTrue(batchSize > 0, () -> String.format("Expected \"%s\" to be positive", "batchSize"));

		List<List<T>> batches = Lists.partition(input, batchSize);
		return computeInParallel(batches, batchComputer, collector);
	}

	/**
	 * Computes the given element computer in parallel. The results are combined using the given collector.
	 */
	public default <T, A, R> R computeInParallel(
			List<T> input,
			FunctionWithException<T, A, ?> elementComputer,
			Collector<A, ?, R> collector)
			throws ExecutionException, InterruptedException {

		CCSMAssert.isNotNull(input, () -> String.format("Expected \"%s\" to be not null", "input"));
		CCSMAssert.isNotNull(elementComputer, () -> String.format("Expected \"%s\" to be not null", "elementComputer"));
		CCSMAssert.isNotNull(collector, () -> String.format("Expected \"%s\" to be not null", "collector"));

		// One task is created per element, and the executor combines the results in input order.
		List<Callable<A>> callables = CollectionUtils.map(input, item -> () -> elementComputer.apply(item));
		return executeInParallelAndCombine(callables, collector);
	}

	/**
	 * Delegates to {@link #executeInParallelAndCombine(Collection, Collector)}.
	 */
	public default <T> void executeInParallel(Collection<Callable<T>> tasks)
			throws InterruptedException, ExecutionException {
		// The results are discarded, but task failures still surface as ExecutionException.
		executeInParallelAndCombine(tasks, noopCollector());
	}

	private static <T> Collector<T, Void, Void> noopCollector() {
		// The container is null and the accumulator ignores everything. Without a finisher the
		// identity finish applies, so the result is null.
		return Collector.of(() -> null, (ignored1, ignored2) -> {
			// noop
		}, (ignored1, ignored2) -> null);
	}

	/**
	 * Executes the tasks in parallel.
	 * 
	 * @param tasks
	 *            Tasks to be executed.
	 * @param collector
	 *            To collect the results.
	 * @return The collected results.
	 */
	public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
			throws ExecutionException, InterruptedException;

	/** Returns a {@link IParallelTaskExecutor} for the given {@link ExecutorService}. */
	public static IParallelTaskExecutor forExecutorService(ExecutorService executorService) {
		return new ExecutorServiceParallelTaskExecutor(executorService);
	}

	/** Returns a {@link IParallelTaskExecutor} that will execute all tasks sequentially on the executing thread. */
	public static IParallelTaskExecutor sameThread() {
		// The method reference implements the single abstract method executeInParallelAndCombine.
		return IParallelTaskExecutor::executeSequentially;
	}

	/**
	 * Executes all given tasks in the current thread.
	 *
	 * @param tasks
	 *            Tasks to be executed.
	 * @param collector
	 *            To collect all results.
	 * @return The collected results.
	 */
	private static <T, A, R> R executeSequentially(Collection<Callable<T>> tasks, Collector<T, A, R> collector)
			throws ExecutionException, InterruptedException {
		A resultContainer = collector.supplier().get();
		BiConsumer<A, T> accumulator = collector.accumulator();
		try {
			for (Callable<T> task : tasks) {
				// Tasks run in iteration order. The first failure stops the remaining tasks,
				// unlike the executor-service variant, which awaits all of them.
				accumulator.accept(resultContainer, task.call());
			}
		} catch (InterruptedException | ExecutionException e) {
			// An InterruptedException or ExecutionException thrown by a task passes through
			// unwrapped. Any other exception is wrapped in an ExecutionException.
			throw e;
		} catch (Exception e) {
			throw new ExecutionException(e);
		}

		return collector.finisher().apply(resultContainer);
	}
}
