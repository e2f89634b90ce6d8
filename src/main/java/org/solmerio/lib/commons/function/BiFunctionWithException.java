package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.BiFunction} that may throw a checked exception.
 */
@FunctionalInterface
public interface BiFunctionWithException<T, U, R, E extends Exception> {

	/** Applies this function to the given arguments. */
	R apply(T t, U u) throws E;
}
