package org.solmerio.engine.index.run.worker;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.OptionScheduledRunnable;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.run.scheduling.PeriodicSchedulingData;
import org.solmerio.engine.index.run.shutdown.ShutdownManagerAwareThread;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * This thread periodically checks whether runners associated with options are to be executed and, if so, submits the
 * tasks to {@link #executorService}.
 */
public final class OptionScheduledRunnersSchedulerThread extends ShutdownManagerAwareThread {
	/** Provides consecutive indices for the names of scheduler threads. */
	private static final IntSupplier THREAD_INDEX_FACTORY = new Supplier<Integer>() {
		// The counter is static, so every scheduler instance in the process gets a distinct index,
		// starting at 0.
		private final AtomicInteger threadIndexCounter = new AtomicInteger();

		@Override
		public Integer get() {
			return threadIndexCounter.getAndIncrement();
		}
	}::get;

	/** Standard logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** How long to sleep between the periodic schedule ticks */
	@VisibleForTesting
	static final Duration SLEEP_DURATION = Duration.ofMillis(200);

	/**
	 * This contains all entries that are currently being run. This ensures that we do not run the same entries twice in
	 * parallel.
	 */
	private static final Set<Class<? extends OptionScheduledRunnable>> RUNNING_ELEMENTS = Collections
			.synchronizedSet(new HashSet<>());

	/** To find out when next to schedule scheduled runners */
	private final PeriodicSchedulingData periodicSchedulingData = new PeriodicSchedulingData();

	/** Executor that runs the provided runners */
	private final ExecutorService executorService;

	/** The index layer */
	private final IndexLayer indexLayer;

	/** Use the index layer to figure out which runners to execute. */
	public OptionScheduledRunnersSchedulerThread(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;

		// The same index appears in the scheduler's thread name and in the names of its runner
		// threads, so runner threads can be matched to their scheduler.
		int threadIndex = THREAD_INDEX_FACTORY.getAsInt();
		executorService = instantiateExecutorService(threadIndex);

		setName("Melnevo Option Scheduled Runner Scheduler " + threadIndex);
		setDaemon(true);
	}

	/** Instantiate the actual {@link ExecutorService} */
	private static ExecutorService instantiateExecutorService(int threadIndex) {
		// A cached pool creates a thread for each runner that runs concurrently and reuses idle
		// ones; the threads are daemons so they do not keep the JVM alive.
		return Executors.newCachedThreadPool(new ThreadFactory() {
			private final IntSupplier runnerThreadIndexFactory;

			{
				// The counter belongs to this factory, so runner numbers restart at 0 for each
				// scheduler, e.g. "Runner 2_0" and "Runner 2_1" for scheduler 2.
				AtomicInteger runnerThreadIndexCounter = new AtomicInteger();
				this.runnerThreadIndexFactory = runnerThreadIndexCounter::getAndIncrement;
			}

			@Override
			public Thread newThread(@NonNull Runnable r) {
				Thread result = new Thread(r,
						"Melnevo Option Scheduled Runner %d_%d".formatted(threadIndex, runnerThreadIndexFactory.getAsInt()));
				result.setDaemon(true);
				return result;
			}
		});
	}

	@Override
	public void run() {
		try {
			super.run();
		} finally {
			// The executor is shut down however the loop ends, even by exception; runners already
			// submitted may still finish.
			executorService.shutdown();
		}
	}

	@Override
	protected void loop() {
		try {
			// An interrupt during the sleep is treated as a request to exit.
			Thread.sleep(SLEEP_DURATION.toMillis());
		} catch (InterruptedException e) {
			prepareExit();
			return;
		}

		// Each returned tick is checked separately, so a full-minute tick among several is not
		// skipped.
		for (int periodicSchedulingTick : periodicSchedulingData.getPeriodicSchedulingTicks()) {
			scheduleRunners(periodicSchedulingTick);
		}
	}

	/**
	 * Schedule the runners that are due at the given time. Runners are only scheduled on full minutes.
	 */
	private void scheduleRunners(int timeSeconds) {
		// Ticks are in seconds: 120 passes, 90 returns.
		if (timeSeconds % 60 != 0) {
			return;
		}

		// The 1000L keeps the multiplication in long arithmetic, so large second values cannot
		// overflow int.
		List<OptionScheduledRunnable> scheduledRunners = getScheduledRunners(timeSeconds * 1000L);
		for (OptionScheduledRunnable scheduledRunner : scheduledRunners) {
			// The set is static and keyed by class, so a runner class is never started twice at
			// once, even across scheduler instances; add returns false while it is present.
			if (!RUNNING_ELEMENTS.add(scheduledRunner.getClass())) {
				// Do not run a class again while it is still running
				continue;
			}

			executorService.submit(() -> {
				try {
					scheduledRunner.run();
				} catch (Exception e) {
					// Exceptions are logged here because submit would otherwise keep them in the
					// unread Future.
					LOGGER.error("Got uncaught exception while running: {}", scheduledRunner, e);
				} finally {
					// Released in finally, so a runner that fails does not block its class from
					// ever running again.
					RUNNING_ELEMENTS.remove(scheduledRunner.getClass());
				}
			});
		}
	}

	/**
	 * Get the option scheduled runners which should be executed at the given timestamp. Mind that this imposes additional
	 * restrictions beyond just matching the time (see {@link ScheduleOptionUtils#getOptionScheduledRunnables(long,
	 * IndexLayer)}).
	 */
	@SuppressWarnings("unchecked")
	private List<OptionScheduledRunnable> getScheduledRunners(long timestamp) {
		SetMap<String, Class<? extends OptionScheduledRunnable>> optionsWithScheduledRunnableClasses;
		try {
			optionsWithScheduledRunnableClasses = ScheduleOptionUtils.getOptionScheduledRunnables(timestamp, indexLayer);
		} catch (StorageException e) {
			LOGGER.error("Failed to load scheduled runners", e);
			// On a storage failure this tick schedules nothing.
			return Collections.emptyList();
		}

		List<OptionScheduledRunnable> result = new ArrayList<>();

		for (Map.Entry<String, Set<Class<? extends OptionScheduledRunnable>>> optionWithScheduledRunnableClasses : optionsWithScheduledRunnableClasses) {
			String optionName = optionWithScheduledRunnableClasses.getKey();

			for (Class<? extends OptionScheduledRunnable> scheduledRunnableClass : optionWithScheduledRunnableClasses.getValue()) {
				try {
					// One instance is created per class and option; if one creation fails, only
					// that instance is skipped.
					result.add(OptionScheduledRunnable.createInstance(scheduledRunnableClass, optionName, indexLayer));
				} catch (ReflectiveOperationException e) {
					LOGGER.error("Unable to create OptionScheduledRunnable instance {} for option: {}",
							scheduledRunnableClass, optionName, e);
				}
			}
		}

		return result;
	}
}
