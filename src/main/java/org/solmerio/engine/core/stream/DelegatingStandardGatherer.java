package org.solmerio.engine.core.stream;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;
import java.util.stream.Gatherer;

/**
 * Implementation of {@link IStandardGatherer} that delegates the gathering task to the given {@link Gatherer}.
 */
final class DelegatingStandardGatherer<T, A, R> implements IStandardGatherer<T, A, R> {

	/** The delegate of this gatherer */
	private final Gatherer<T, A, R> delegate;

	/**
	 * Creates a {@link IStandardGatherer} that delegates the gathering tasks to the given {@link Gatherer}
	 */
	DelegatingStandardGatherer(Gatherer<T, A, R> delegate) {
		// Null is rejected here, so getDelegate never returns null.
		this.delegate = Objects.requireNonNull(delegate, "delegate");
	}

	/** Returns the delegate of {@link IStandardGatherer} */
	public Gatherer<T, A, R> getDelegate() {
		return delegate;
	}

	@Override
	public Gatherer.Integrator<A, T, R> integrator() {
		return delegate.integrator();
	}

	@Override
	public Supplier<A> initializer() {
		return delegate.initializer();
	}

	@Override
	public BinaryOperator<A> combiner() {
		return delegate.combiner();
	}

	@Override
	public BiConsumer<A, Gatherer.Downstream<? super R>> finisher() {
		return delegate.finisher();
	}

	@Override
	public <RR> IStandardGatherer<T, ?, RR> andThen(Gatherer<? super R, ?, ? extends RR> that) {
		// When both are wrappers, the raw delegates are composed so that one wrapper does not end
		// up nested inside another.
		if (that instanceof DelegatingStandardGatherer<? super R, ?, ? extends RR> other) {
			return new DelegatingStandardGatherer<>(this.delegate.andThen(other.delegate));
		}
		// Any other gatherer is composed as given, and the result is wrapped through
		// IStandardGatherer.of.
		return IStandardGatherer.of(this.delegate.andThen(that));
	}
}
