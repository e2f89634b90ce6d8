package org.solmerio.lib.commons.function;

/**
 * A {@link java.util.function.Supplier} that may throw a checked exception.
 */
@FunctionalInterface
public interface SupplierWithException<T, E extends Exception> {

	/** Gets a result. */
	T get() throws E;
}
