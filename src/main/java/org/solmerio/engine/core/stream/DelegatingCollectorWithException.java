package org.solmerio.engine.core.stream;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collector;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/** Implementation of {@link ICollectorWithException} that delegates the collection tasks to the given {@link Collector}. */
final class DelegatingCollectorWithException<T, A, R, E extends Exception> implements
		ICollectorWithException<T, A, R, E> {

	/** The delegate of this collector */
	private final Collector<T, A, R> delegate;

	/**
	 * Creates a {@link ICollectorWithException} that delegates the collection tasks to the given {@link Collector}
	 */
	public DelegatingCollectorWithException(Collector<T, A, R> delegate) {
		this.delegate = Objects.requireNonNull(delegate, "delegate");
	}

	/** Returns the delegate of {@link ICollectorWithException} */
	public Collector<T, A, R> getDelegate() {
		return delegate;
	}

	@Override
	public SupplierWithException<A, ? extends E> supplier() {
		// Supplier.get cannot throw a checked exception, so this adapter never raises E. E only
		// widens the signature to fit the throwing interface.
		return delegate.supplier()::get;
	}

	@Override
	public BiConsumerWithException<A, T, ? extends E> accumulator() {
		return delegate.accumulator()::accept;
	}

	@Override
	public BiFunctionWithException<A, A, A, ? extends E> combiner() {
		return delegate.combiner()::apply;
	}

	@Override
	public FunctionWithException<A, R, ? extends E> finisher() {
		return delegate.finisher()::apply;
	}

	@Override
	public Set<Collector.Characteristics> characteristics() {
		// Characteristics pass through unchanged. IDENTITY_FINISH and the other flags keep the
		// meaning the delegate declares, which matters because the finisher below still calls the
		// delegate's finisher.
		return delegate.characteristics();
	}
}
