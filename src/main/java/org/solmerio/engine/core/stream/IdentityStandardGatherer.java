package org.solmerio.engine.core.stream;

import java.util.stream.Gatherer;

/**
 * The {@link IStandardGatherer} that passes every element on unchanged.
 */
final class IdentityStandardGatherer<T> implements IStandardGatherer<T, Void, T> {

	@Override
	public Gatherer.Integrator<Void, T, T> integrator() {
		return Gatherer.Integrator.ofGreedy((state, element, downstream) -> downstream.push(element));
	}

	/** Appending to the identity gives the appended gatherer itself. */
	@SuppressWarnings("unchecked")
	@Override
	public <RR> IStandardGatherer<T, ?, RR> andThen(Gatherer<? super T, ?, ? extends RR> that) {
		// Safe: that accepts every T and only outputs RR.
		return IStandardGatherer.of((Gatherer<T, Object, RR>) that);
	}
}
