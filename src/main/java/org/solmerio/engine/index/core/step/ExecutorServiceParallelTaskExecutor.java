package org.solmerio.engine.index.core.step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collector;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link IParallelTaskExecutor} backed by an {@link ExecutorService} for a common {@link AnalysisStepBase} context run.
 * This allows executing tasks both in parallel and concurrently for multiple {@link AnalysisStepBase}s.
 * 
 */
/* package */ class ExecutorServiceParallelTaskExecutor implements IParallelTaskExecutor {

	private final ExecutorService executorService;

	/** Constructor. */
	public ExecutorServiceParallelTaskExecutor(ExecutorService executorService) {
		CCSMAssert.isNotNull(executorService, () -> String.format("Expected \"%s\" to be not null", "executorService"));
		this.executorService = executorService;
	}

	/** {@inheritDoc} */
	@Override
	public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
			throws ExecutionException, InterruptedException {
		List<Future<T>> futures = executeTasks(tasks);
		return awaitAndCollectResults(futures, collector);
	}

	/**
	 * Executes the given tasks in parallel. This thread will also participate in the execution of the tasks.
	 * 
	 * @param tasks
	 *            the tasks to execute
	 * @return the list of futures for the tasks. Order of the list is the same as the order of the given tasks.
	 */
	private <T> List<Future<T>> executeTasks(Collection<Callable<T>> tasks) {
		List<FutureTask<T>> futureTasks = CollectionUtils.map(tasks, FutureTask::new);

		// Tasks are shared through a thread-safe queue. Each task is polled exactly once, by a
		// pool worker or by the caller, so no FutureTask runs twice.
		Queue<Runnable> taskQueue = new LinkedBlockingQueue<>(futureTasks);

		Runnable taskExecutor = () -> executeNextTaskIfPresent(taskQueue);

		// The size is re-read on every iteration. Workers that have already taken tasks therefore
		// reduce the number of submissions, and the calling thread drains whatever is left.
		for (int i = 0; i < taskQueue.size(); i++) {
			executorService.submit(taskExecutor);
		}

		// The caller runs tasks itself, so progress is made even when all pool threads are busy.
		// This returns once the queue is empty, while workers may still be running tasks.
		participateInTaskExecution(taskQueue);

		// Futures keep the order of the given tasks, and the results are later accumulated in that
		// order.
		return new ArrayList<>(futureTasks);
	}

	/**
	 * Makes the calling thread participate in the execution of the given tasks. This method will return when there are
	 * no more tasks to execute.
	 * 
	 * @param queue
	 *            the tasks to execute
	 */
	private static void participateInTaskExecution(Queue<Runnable> queue) {
		boolean hadTaskToExecute;
		do {
			hadTaskToExecute = executeNextTaskIfPresent(queue);
		} while (hadTaskToExecute);
	}

	/**
	 * Executes a single task if is available in the given queue.
	 * 
	 * @param queue
	 *            the queue to execute the task from
	 * @return true if a task was executed
	 */
	private static boolean executeNextTaskIfPresent(Queue<Runnable> queue) {
		Runnable runnable = queue.poll();
		if (runnable != null) {
			// FutureTask.run stores a task failure in its future instead of throwing, so one
			// failing task does not stop the drain loop.
			runnable.run();
			return true;
		}
		return false;
	}

	/**
	 * Waits for the completion of the given futures and combines the results using the given result container.
	 * 
	 * @param futures
	 *            the futures to wait for
	 * @param resultCollector
	 *            the result collector to use
	 * @return the combined result
	 */
	private static <T, A, R> R awaitAndCollectResults(
			Collection<Future<T>> futures,
			Collector<T, A, R> resultCollector)
			throws InterruptedException, ExecutionException {
		A intermediateResult = resultCollector.supplier().get();

		ExecutionException executionException = null;
		// Every future is awaited even after a failure. The first ExecutionException is thrown,
		// and the later ones are attached as suppressed. An InterruptedException propagates at
		// once.
		for (Future<T> future : futures) {
			try {
				T result = future.get();
				resultCollector.accumulator().accept(intermediateResult, result);
			} catch (ExecutionException e) {
				if (executionException == null) {
					executionException = e;
				} else {
					executionException.addSuppressed(e);
				}
			}
		}

		if (executionException != null) {
			throw executionException;
		}

		return resultCollector.finisher().apply(intermediateResult);
	}
}
