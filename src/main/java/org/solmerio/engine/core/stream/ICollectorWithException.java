/*
 * Describes a Collector whose supplier, accumulator, combiner and finisher may throw a subtype of
 * E, while each getter may throw E itself before any function runs; the characteristics stay the
 * plain Collector flags, read the same way as for a Collector.
 */
package org.solmerio.engine.core.stream;

import java.util.Set;
import java.util.stream.Collector;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Analogue to {@link Collector} whose functions may throw {@code E}.
 */
public interface ICollectorWithException<T, A, R, E extends Exception> {

	SupplierWithException<A, ? extends E> supplier() throws E;

	BiConsumerWithException<A, T, ? extends E> accumulator() throws E;

	BiFunctionWithException<A, A, A, ? extends E> combiner() throws E;

	FunctionWithException<A, R, ? extends E> finisher() throws E;

	Set<Collector.Characteristics> characteristics();
}
