package org.solmerio.engine.index.core.step;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * Superclass for steps that make use of multi-threading.
 *
 * For trigger classes that use the executor.
 *
 */
public abstract class MultiThreadedTriggerBase implements IAnalysisStep {

	/** Analysis step context. */
	/* package */ AnalysisStepContext context;

	/**
	 * Field to save the state if this step was canceled. This is read both by the steps thread and the canceling thread
	 * and therefore must be volatile to have the correct semantics.
	 */
	private volatile boolean canceled;

	/**
	 * Set that contains all threads that currently work for this step. Inside {@link #cancel(boolean)} we try to
	 * interrupt only those threads.
	 */
	private final Set<Thread> runningThreads = Collections.synchronizedSet(new IdentityHashSet<>());

	/** Inits the step with the analysis step context. */
	public final void init(AnalysisStepContext context) {
		// The initializing thread is registered so that cancel(true) also interrupts the step's
		// own thread. Nothing here removes it again.
		this.context = context;
		// Add thread initially to the running threads.
		runningThreads.add(Thread.currentThread());
	}

	/** {@inheritDoc} */
	@Override
	public final void cancel(boolean interrupt) {
		// The flag is set before interrupting, so woken threads already see the cancellation.
		canceled = true;
		if (interrupt) {
			// Iterating a synchronized set requires holding its lock. Otherwise, tasks adding or
			// removing threads concurrently could break the iteration.
			synchronized (runningThreads) {
				runningThreads.forEach(Thread::interrupt);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public final boolean isCanceled() {
		return canceled;
	}

	/** Returns the analysis step context. */
	protected final AnalysisStepContext getContext() {
		return context;
	}

	/** Return a cancelable version of the tasks executor. */
	protected final IParallelTaskExecutor getParallelTaskExecutor() {
		IParallelTaskExecutor delegate = context.getParallelTaskExecutor();
		return new IParallelTaskExecutor() {
			@Override
			public <T, R> R executeInParallelAndCombine(Collection<Callable<T>> tasks, Collector<T, ?, R> collector)
					throws ExecutionException, InterruptedException {
				// When already canceled, nothing is submitted and the collector's empty result is
				// returned.
				if (MultiThreadedTriggerBase.this.isCanceled()) {
					return CollectionUtils.emptyResult(collector);
				}

				List<Callable<CancelableTask.Result<T>>> updatedTasks = CollectionUtils.map(tasks,
						CancelableTask::new);

				// Canceled tasks return null and are filtered out. The Result wrapper lets a task
				// legitimately return null, which still reaches the collector.
				return delegate.executeInParallelAndCombine(updatedTasks,
						Collectors.filtering(Objects::nonNull,
								Collectors.mapping(CancelableTask.Result::value, collector)));
			}
		};
	}

	/** Executes the tasks using {@link #getParallelTaskExecutor()}. */
	protected final void executeInParallel(Collection<RunnableWithException<?>> tasks)
			throws ExecutionException {
		try {
			getParallelTaskExecutor().executeInParallel(CollectionUtils.map(tasks, RunnableWithException::asCallable));
		} catch (InterruptedException e) {
			// An interruption is reported as ExecutionException. The interrupt flag is not
			// restored here.
			throw new ExecutionException(e);
		}
	}

	/** Executes the batch computation using {@link #getParallelTaskExecutor()}. */
	protected final <T> void executeInParallelBatches(
			List<T> inputs,
			ConsumerWithException<List<T>, ?> batchProcessor)
			throws ExecutionException {
		executeInParallelBatches(inputs, batchProcessor, IParallelTaskExecutor.BATCH_SIZE);
	}

	/** Executes the batch computation using {@link #getParallelTaskExecutor()}. */
	protected final <T> void executeInParallelBatches(
			List<T> inputs,
			ConsumerWithException<List<T>, ?> batchProcessor,
			int batchSize)
			throws ExecutionException {
		// With empty input, no tasks are submitted at all.
		if (inputs.isEmpty()) {
			return;
		}

		List<List<T>> batches = Lists.partition(inputs, batchSize);

		executeInParallel(CollectionUtils.map(batches, batch -> () -> batchProcessor.accept(batch)));
	}

	/** A wrapper to execute a callable cancelable, i.e. terminated before start if the step was canceled. */
	private class CancelableTask<T> implements Callable<CancelableTask.Result<T>> {

		private final Callable<T> delegate;

		private CancelableTask(Callable<T> task) {
			this.delegate = task;
		}

		/** {@inheritDoc} */
		@Override
		public @Nullable Result<T> call() throws Exception {
			// Cancellation is only checked before starting. A running task continues unless it
			// checks isCanceled or reacts to interruption.
			if (isCanceled()) {
				// return null on cancel. null values are filtered by collectors.
				return null;
			}

			// add returns false when the thread is already registered, such as the step thread
			// running tasks itself. It must then stay registered, so it is not removed afterwards.
			boolean added = runningThreads.add(Thread.currentThread());
			try {
				return new Result<>(delegate.call());
			} finally {
				if (added) {
					runningThreads.remove(Thread.currentThread());
				}
			}
		}

		/** The result wrapper to support storing null values. */
		private record Result<T>(T value) {}
	}

}
