package org.solmerio.lib.commons.error;

import java.util.Arrays;

/**
 * Helpers for exceptions.
 */
public final class ExceptionUtils {

	/** The number of stack frames kept by {@link #trimStackOverFlowTrace(StackOverflowError)}. */
	private static final int MAX_STACK_OVERFLOW_FRAMES = 50;

	private ExceptionUtils() {
		// static helpers only
	}

	/** Adds the suppressed throwable to the exception and returns the exception. */
	public static <T extends Throwable> T withSuppressed(T exception, Throwable suppressed) {
		exception.addSuppressed(suppressed);
		return exception;
	}

	/** Cuts the (very long) stack trace of the error to its top frames, so that it can be logged. */
	public static void trimStackOverFlowTrace(StackOverflowError error) {
		StackTraceElement[] trace = error.getStackTrace();
		if (trace.length > MAX_STACK_OVERFLOW_FRAMES) {
			error.setStackTrace(Arrays.copyOf(trace, MAX_STACK_OVERFLOW_FRAMES));
		}
	}
}
