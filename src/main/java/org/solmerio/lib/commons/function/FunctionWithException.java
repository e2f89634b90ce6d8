package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Function} that may throw a checked exception.
 */
@FunctionalInterface
public interface FunctionWithException<T, R, E extends Exception> {

	/** Applies this function to the given argument. */
	R apply(T t) throws E;

	/** Returns a function that returns its argument. */
	static <T, E extends Exception> FunctionWithException<T, T, E> identity() {
		return t -> t;
	}
}
