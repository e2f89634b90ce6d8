package org.solmerio.engine.core.logging;

import com.google.common.util.concurrent.ForwardingExecutorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Log4j appender that records the log events of each thread that called {@link #init()}, e.g. the
 * events of a worker job or a service call.
 */
public class MelnevoLogAppender extends AbstractAppender {

	/** Name of the appender in the Log4j configuration. */
	private static final String APPENDER_NAME = "MelnevoLogAppender";

	/** The events recorded for the current thread, or null if recording was never started. */
	private static final ThreadLocal<List<LogEvent>> RECORDED_EVENTS = new ThreadLocal<>();

	/** The appender instance attached to the root logger. */
	private static final MelnevoLogAppender INSTANCE = new MelnevoLogAppender();

	private MelnevoLogAppender() {
		super(APPENDER_NAME, null, null, true, Property.EMPTY_ARRAY);
		start();
	}

	/**
	 * Installs the appender, if the current logging configuration does not have it yet, and starts
	 * a new recording for the current thread. Events recorded before are dropped.
	 */
	public static void init() {
		install();
		// Synchronized, as tasks of a wrapped executor may record into it from other threads.
		RECORDED_EVENTS.set(Collections.synchronizedList(new ArrayList<>()));
	}

	/**
	 * Wraps the executor so that the events of each task are recorded for the thread that handed
	 * the task in, as if that thread had logged them.
	 */
	public static ExecutorService wrap(ExecutorService executor) {
		return new ForwardingExecutorService() {
			@Override
			protected ExecutorService delegate() {
				return executor;
			}

			@Override
			public void execute(Runnable command) {
				executor.execute(inheritRecording(command));
			}

			@Override
			public <T> Future<T> submit(Callable<T> task) {
				return executor.submit(inheritRecording(task));
			}

			@Override
			public Future<?> submit(Runnable task) {
				return executor.submit(inheritRecording(task));
			}

			@Override
			public <T> Future<T> submit(Runnable task, T result) {
				return executor.submit(inheritRecording(task), result);
			}

			@Override
			public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
				return executor.invokeAll(inheritRecording(tasks));
			}

			@Override
			public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
					throws InterruptedException {
				return executor.invokeAll(inheritRecording(tasks), timeout, unit);
			}

			@Override
			public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
					throws InterruptedException, ExecutionException {
				return executor.invokeAny(inheritRecording(tasks));
			}

			@Override
			public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
					throws InterruptedException, ExecutionException, TimeoutException {
				return executor.invokeAny(inheritRecording(tasks), timeout, unit);
			}
		};
	}

	/** Returns the tasks, each running with the recording of the current thread. */
	private static <T> List<Callable<T>> inheritRecording(Collection<? extends Callable<T>> tasks) {
		List<Callable<T>> result = new ArrayList<>(tasks.size());
		for (Callable<T> task : tasks) {
			result.add(inheritRecording(task));
		}
		return result;
	}

	/** Returns the task running with the recording of the current thread. */
	private static <T> Callable<T> inheritRecording(Callable<T> task) {
		List<LogEvent> recording = RECORDED_EVENTS.get();
		return () -> {
			List<LogEvent> previous = RECORDED_EVENTS.get();
			RECORDED_EVENTS.set(recording);
			try {
				return task.call();
			} finally {
				RECORDED_EVENTS.set(previous);
			}
		};
	}

	/** Returns the task running with the recording of the current thread. */
	private static Runnable inheritRecording(Runnable task) {
		List<LogEvent> recording = RECORDED_EVENTS.get();
		return () -> {
			List<LogEvent> previous = RECORDED_EVENTS.get();
			RECORDED_EVENTS.set(recording);
			try {
				task.run();
			} finally {
				RECORDED_EVENTS.set(previous);
			}
		};
	}

	/** Attaches the appender to the root logger of the current configuration. */
	private static synchronized void install() {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();
		LoggerConfig rootLogger = configuration.getRootLogger();
		if (rootLogger.getAppenders().containsKey(APPENDER_NAME)) {
			return;
		}
		configuration.addAppender(INSTANCE);
		rootLogger.addAppender(INSTANCE, null, null);
		context.updateLoggers();
	}

	@Override
	public void append(LogEvent event) {
		List<LogEvent> events = RECORDED_EVENTS.get();
		if (events != null) {
			// Log4j may reuse mutable events, so an immutable copy is kept.
			events.add(event.toImmutable());
		}
	}

	/** Returns the events recorded for the current thread since the last {@link #init()}. */
	public static UnmodifiableList<LogEvent> getLogEvents() {
		List<LogEvent> events = RECORDED_EVENTS.get();
		if (events == null) {
			return CollectionUtils.asUnmodifiable(new ArrayList<>());
		}
		synchronized (events) {
			return CollectionUtils.asUnmodifiable(new ArrayList<>(events));
		}
	}

	/** Returns the recorded events of the current thread as {@link LoggingEventTransport}s. */
	public static List<LoggingEventTransport> getLogEventTransports() {
		return LoggingEventTransport.convertFromLog4j(getLogEvents());
	}

	/** Returns the number of recorded events of the current thread with exactly the given level. */
	public static int getEventCount(Level level) {
		return (int) getLogEvents().stream().filter(event -> event.getLevel().equals(level)).count();
	}

	/** Returns the recorded events of the current thread with level WARN or more severe. */
	public static List<LogEvent> getErrorsAndWarnings() {
		return CollectionUtils.filter(getLogEvents(), event -> event.getLevel().isMoreSpecificThan(Level.WARN));
	}
}
