package org.solmerio.lib.commons.factory;

/**
 * Creates objects.
 *
 * @param <T>
 *            the type of the created objects
 * @param <E>
 *            the exception creation may throw
 */
@FunctionalInterface
public interface IFactory<T, E extends Exception> {

	/** Creates a new object. */
	T create() throws E;
}
