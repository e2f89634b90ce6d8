package org.solmerio.engine.core.stream;

import java.util.stream.Gatherer;

/**
 * The {@link IStandardGathererWithException} that passes every element on unchanged.
 */
final class IdentityStandardGathererWithException<T, E extends Exception>
		implements IStandardGathererWithException<T, Void, T, E> {

	@Override
	public IGathererWithException.IntegratorWithException<Void, T, T, E> integrator() {
		return IGathererWithException.IntegratorWithException
				.greedy((state, element, downstream) -> downstream.push(element));
	}

	/** Appending to the identity gives the appended gatherer itself. */
	@SuppressWarnings("unchecked")
	@Override
	public <NEW_OUTPUT> IStandardGathererWithException<T, ?, NEW_OUTPUT, E> andThen(
			Gatherer<? super T, ?, ? extends NEW_OUTPUT> that) {
		// Safe: that accepts every T and only outputs NEW_OUTPUT.
		return IStandardGathererWithException.of(IGathererWithException.of((Gatherer<T, Object, NEW_OUTPUT>) that));
	}

	/** Appending to the identity gives the appended gatherer itself. */
	@SuppressWarnings("unchecked")
	@Override
	public <NEW_OUTPUT> IStandardGathererWithException<T, ?, NEW_OUTPUT, E> andThen(
			IGathererWithException<? super T, ?, ? extends NEW_OUTPUT, ? extends E> that) {
		// Safe: that accepts every T, only outputs NEW_OUTPUT and only throws subtypes of E.
		return IStandardGathererWithException.of((IGathererWithException<T, Object, NEW_OUTPUT, E>) that);
	}
}
