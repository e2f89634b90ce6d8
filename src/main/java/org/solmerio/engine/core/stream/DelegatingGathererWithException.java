/*
 * Adapts a plain JDK Gatherer to IGathererWithException by forwarding each of its four functions
 * as the matching throwing functional type. When the delegate returns one of the JDK default
 * initializer, combiner or finisher (checked by identity), the IGathererWithException default is
 * returned instead, so a default stays recognizable after wrapping. Both andThen overloads compose
 * on the underlying Gatherer when the other side also wraps a plain Gatherer, so one delegate
 * chain is kept.
 */
package org.solmerio.engine.core.stream;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;
import java.util.stream.Gatherer;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Implementation of {@link IGathererWithException} that delegates the gathering tasks to the given {@link Gatherer}.
 */
final class DelegatingGathererWithException<INPUT, STATE, OUTPUT, E extends Exception>
		implements IGathererWithException<INPUT, STATE, OUTPUT, E> {

	/** The delegate of this gatherer */
	private final Gatherer<INPUT, STATE, OUTPUT> delegate;

	/**
	 * Creates a {@link IGathererWithException} that delegates the gathering tasks to the given {@link Gatherer}
	 */
	public DelegatingGathererWithException(Gatherer<INPUT, STATE, OUTPUT> delegate) {
		this.delegate = delegate;
	}

	/** Returns the delegate of {@link IGathererWithException} */
	public Gatherer<INPUT, STATE, OUTPUT> getDelegate() {
		return delegate;
	}

	@Override
	public SupplierWithException<STATE, E> initializer() {
		Supplier<STATE> initializer = delegate.initializer();
		// Identity check against the JDK sentinel: a method reference such as initializer::get
		// would be a new object and no longer match any default, so the interface's own default is
		// returned in its place.
		if (initializer == Gatherer.<STATE> defaultInitializer()) {
			return IGathererWithException.defaultInitializer();
		}
		return initializer::get;
	}

	@Override
	public IGathererWithException.IntegratorWithException<STATE, INPUT, OUTPUT, E> integrator() {
		return IGathererWithException.IntegratorWithException.of(delegate.integrator());
	}

	@Override
	public BiFunctionWithException<STATE, STATE, STATE, E> combiner() {
		BinaryOperator<STATE> combiner = delegate.combiner();
		// Same identity mapping as for the initializer, here for the combiner.
		if (combiner == Gatherer.<STATE> defaultCombiner()) {
			return IGathererWithException.defaultCombiner();
		}
		return combiner::apply;
	}

	@Override
	public BiConsumerWithException<STATE, Gatherer.Downstream<? super OUTPUT>, E> finisher() {
		BiConsumer<STATE, Gatherer.Downstream<? super OUTPUT>> finisher = delegate.finisher();
		// Same identity mapping again, for the finisher.
		if (finisher == Gatherer.<STATE, OUTPUT> defaultFinisher()) {
			return IGathererWithException.defaultFinisher();
		}
		return finisher::accept;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <NEW_OUTPUT> IGathererWithException<INPUT, ?, NEW_OUTPUT, E> andThen(
			Gatherer<? super OUTPUT, ?, ? extends NEW_OUTPUT> that) {
		Objects.requireNonNull(that, "that");
		// Unwrapping lets Gatherer.andThen see the raw JDK gatherer rather than the wrapper around
		// it.
		if (that instanceof DelegatingStandardGatherer delegating) {
			that = delegating.getDelegate();
		}
		// Raw construction because the composed intermediate state type is a wildcard that cannot
		// be named here.
		return new DelegatingGathererWithException(delegate.andThen(that));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <NEW_OUTPUT> IGathererWithException<INPUT, ?, NEW_OUTPUT, E> andThen(
			IGathererWithException<? super OUTPUT, ?, ? extends NEW_OUTPUT, ? extends E> that) {
		Objects.requireNonNull(that, "that");
		// The other wrapper also holds a plain Gatherer, so both compose directly through
		// Gatherer.andThen and the result is wrapped once.
		if (that instanceof DelegatingGathererWithException delegatingThat) {
			return new DelegatingGathererWithException(delegate.andThen(delegatingThat.delegate));
		}
		// Any other throwing gatherer falls back to the interface's default composition.
		return IGathererWithException.super.andThen(that);
	}
}
