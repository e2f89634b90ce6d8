/*
 * Wraps an IGathererWithException as an IStandardGathererWithException, forwarding each of the
 * four accessors unchanged to the delegate. andThen builds the chain with the delegate's own
 * andThen; when the other gatherer is also this wrapper, its inner delegate is unwrapped first, so
 * the chain is built from the inner gatherers and only the result is wrapped.
 */
package org.solmerio.engine.core.stream;

import java.util.Objects;
import java.util.stream.Gatherer;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Implementation of {@link IStandardGathererWithException} that delegates the gathering tasks to the given
 * {@link IGathererWithException}.
 */
final class DelegatingStandardGathererWithException<T, A, R, E extends Exception>
		implements IStandardGathererWithException<T, A, R, E> {

	/** The delegate of this gatherer */
	private final IGathererWithException<T, A, R, E> delegate;

	/**
	 * Creates a {@link IStandardGathererWithException} that delegates the gathering tasks to the given {@link IGathererWithException}
	 */
	DelegatingStandardGathererWithException(IGathererWithException<T, A, R, E> delegate) {
		// Rejecting null here means a missing delegate fails at construction instead of in a later
		// accessor call.
		this.delegate = Objects.requireNonNull(delegate, "delegate");
	}

	@Override
	public IGathererWithException.IntegratorWithException<A, T, R, E> integrator() throws E {
		return delegate.integrator();
	}

	@Override
	public SupplierWithException<A, E> initializer() throws E {
		return delegate.initializer();
	}

	@Override
	public BiFunctionWithException<A, A, A, E> combiner() throws E {
		return delegate.combiner();
	}

	@Override
	public BiConsumerWithException<A, Gatherer.Downstream<? super R>, E> finisher() throws E {
		return delegate.finisher();
	}

	@Override
	public <RR> IStandardGathererWithException<T, ?, RR, E> andThen(
			IGathererWithException<? super R, ?, ? extends RR, ? extends E> that) {
		// Unwrapping avoids nesting one wrapper inside another; the composed gatherer is wrapped
		// once by the constructor.
		if (that instanceof DelegatingStandardGathererWithException<? super R, ?, ? extends RR, ? extends E> other) {
			return new DelegatingStandardGathererWithException<>(delegate.andThen(other.delegate));
		}
		// Other gatherers are composed as given and the result goes through the interface's
		// factory.
		return IStandardGathererWithException.of(delegate.andThen(that));
	}

}
