/*
 * Extends the Gatherer model of java.util.stream to callbacks that may throw the checked exception
 * E. A gatherer of this kind supplies four functions, and only the integrator must be written;
 * initializer, combiner and finisher fall back to shared defaults held by
 * GathererWithExceptionSupport.Value.DEFAULT. Every factory overload except the one wrapping a JDK
 * Gatherer funnels into the four-argument of. Both andThen variants end in
 * GathererWithExceptionSupport.Composite, so composition has a single implementation path.
 */
package org.solmerio.engine.core.stream;

import java.util.Objects;
import java.util.stream.Gatherer;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Type parameters follow Gatherer's order of input, state and output, with E added as the checked
 * exception that every accessor and callback may throw.
 */
public interface IGathererWithException<INPUT, STATE, OUTPUT, E extends Exception> {

	/**
	 * The accessors themselves declare E, so an implementation can fail while building its
	 * functions, not only while running them.
	 */
	default SupplierWithException<STATE, E> initializer() throws E {
		return defaultInitializer();
	}

	IntegratorWithException<STATE, INPUT, OUTPUT, E> integrator() throws E;

	default BiFunctionWithException<STATE, STATE, STATE, E> combiner() throws E {
		return defaultCombiner();
	}

	default BiConsumerWithException<STATE, Gatherer.Downstream<? super OUTPUT>, E> finisher() throws E {
		return defaultFinisher();
	}

	default <NEW_OUTPUT> IGathererWithException<INPUT, ?, NEW_OUTPUT, E> andThen(
			IGathererWithException<? super OUTPUT, ?, ? extends NEW_OUTPUT, ? extends E> that) {
		// Fails fast here rather than when the composite first runs.
		Objects.requireNonNull(that, "that");
		// The composite's state type stays hidden behind the wildcard in the return type.
		return GathererWithExceptionSupport.Composite.of(this, that);
	}

	/**
	 * Applies this gatherer to the elements of {@code this} stream and outputs the transformed elements to
	 * {@code that} gatherer.
	 */
	default <NEW_OUTPUT> IGathererWithException<INPUT, ?, NEW_OUTPUT, E> andThen(
			Gatherer<? super OUTPUT, ?, ? extends NEW_OUTPUT> that) {
		Objects.requireNonNull(that, "that");
		// Adapts the JDK gatherer through of(Gatherer) and reuses the overload above, so both
		// variants share one composition path.
		return andThen(of(that));
	}

	@SuppressWarnings("unchecked")
	static <STATE, E extends Exception> SupplierWithException<STATE, E> defaultInitializer() {
		// Generics are erased, so this cast only re-labels the one shared DEFAULT function for the
		// caller's STATE and E; no runtime check takes place.
		return (SupplierWithException<STATE, E>) GathererWithExceptionSupport.Value.DEFAULT.initializer();
	}

	@SuppressWarnings("unchecked")
	static <STATE, E extends Exception> BiFunctionWithException<STATE, STATE, STATE, E> defaultCombiner() {
		return (BiFunctionWithException<STATE, STATE, STATE, E>) GathererWithExceptionSupport.Value.DEFAULT.combiner();
	}

	@SuppressWarnings("unchecked")
	static <STATE, OUTPUT, E extends Exception> BiConsumerWithException<STATE, Gatherer.Downstream<? super OUTPUT>, E> defaultFinisher() {
		return (BiConsumerWithException<STATE, Gatherer.Downstream<? super OUTPUT>, E>) GathererWithExceptionSupport.Value.DEFAULT.finisher();
	}

	static <T, R, E extends Exception> IGathererWithException<T, Void, R, E> ofSequential(
			IntegratorWithException<Void, T, R, ? extends E> integrator) {
		// Without an initializer the state type is Void, and every ofSequential variant passes
		// defaultCombiner.
		return of(defaultInitializer(), integrator, defaultCombiner(), defaultFinisher());
	}

	static <T, R, E extends Exception> IGathererWithException<T, Void, R, E> ofSequential(
			IntegratorWithException<Void, T, R, ? extends E> integrator,
			BiConsumerWithException<Void, Gatherer.Downstream<? super R>, ? extends E> finisher) {
		return of(defaultInitializer(), integrator, defaultCombiner(), finisher);
	}

	static <T, A, R, E extends Exception> IGathererWithException<T, A, R, E> ofSequential(
			SupplierWithException<A, ? extends E> initializer,
			IntegratorWithException<A, T, R, ? extends E> integrator) {
		return of(initializer, integrator, defaultCombiner(), defaultFinisher());
	}

	static <T, A, R, E extends Exception> IGathererWithException<T, A, R, E> ofSequential(
			SupplierWithException<A, ? extends E> initializer,
			IntegratorWithException<A, T, R, ? extends E> integrator,
			BiConsumerWithException<A, Gatherer.Downstream<? super R>, ? extends E> finisher) {
		return of(initializer, integrator, defaultCombiner(), finisher);
	}

	static <T, R, E extends Exception> IGathererWithException<T, Void, R, E> of(
			IntegratorWithException<Void, T, R, ? extends E> integrator) {
		// Unlike the ofSequential variants, this one passes statelessCombiner from DEFAULT instead
		// of defaultCombiner.
		return of(defaultInitializer(), integrator, GathererWithExceptionSupport.Value.DEFAULT.statelessCombiner(),
				defaultFinisher());
	}

	static <T, R, E extends Exception> IGathererWithException<T, Void, R, E> of(
			IntegratorWithException<Void, T, R, ? extends E> integrator,
			BiConsumerWithException<Void, Gatherer.Downstream<? super R>, ? extends E> finisher) {
		return of(defaultInitializer(), integrator, GathererWithExceptionSupport.Value.DEFAULT.statelessCombiner(),
				finisher);
	}

	static <T, A, R, E extends Exception> IGathererWithException<T, A, R, E> of(
			SupplierWithException<A, ? extends E> initializer,
			IntegratorWithException<A, T, R, ? extends E> integrator,
			BiFunctionWithException<A, A, A, ? extends E> combiner,
			BiConsumerWithException<A, Gatherer.Downstream<? super R>, ? extends E> finisher) {
		// Every other factory overload except of(Gatherer) lands here; the ? extends E bounds let
		// callbacks declare a narrower exception than the resulting gatherer.
		return GathererWithExceptionSupport.GatherWithExceptionImpl.of(initializer, integrator, combiner, finisher);
	}

	static <INPUT, STATE, OUTPUT, E extends Exception> IGathererWithException<INPUT, STATE, OUTPUT, E> of(
			Gatherer<INPUT, STATE, OUTPUT> gatherer) {
		// A JDK Gatherer throws no checked exceptions, so the caller can choose E freely.
		return new DelegatingGathererWithException<>(gatherer);
	}

	interface IntegratorWithException<STATE, INPUT, OUTPUT, E extends Exception> {

		/**
		 * Integrates the given element into the state, possibly pushing results to the downstream.
		 *
		 * @param state
		 *            The state of this gatherer.
		 * @param element
		 *            The element received from upstream.
		 * @param downstream
		 *            The downstream to which results are pushed.
		 * @return Whether more elements should be integrated.
		 */
		boolean integrate(STATE state, INPUT element, Gatherer.Downstream<? super OUTPUT> downstream) throws E;

		/*
		 * Static factory methods for integrators
		 */

		static <STATE, INPUT, OUTPUT, E extends Exception> IntegratorWithException<STATE, INPUT, OUTPUT, E> of(
				Gatherer.Integrator<STATE, INPUT, OUTPUT> integrator) {
			// Keeps the Greedy marker when wrapping, so a greedy JDK integrator stays recognisable
			// as greedy after adaptation.
			if (integrator instanceof Gatherer.Integrator.Greedy<STATE, INPUT, OUTPUT> greedy) {
				return new DelegatingIntegratorWithException.Greedy<>(greedy);
			}
			return new DelegatingIntegratorWithException<>(integrator);

		}

		static <STATE, INPUT, OUTPUT, E extends Exception> IntegratorWithException<STATE, INPUT, OUTPUT, E> integrator(
				IntegratorWithException<STATE, INPUT, OUTPUT, E> integrator) {
			// Returns its argument unchanged; the call only gives a lambda its target type.
			return integrator;
		}

		static <STATE, INPUT, OUTPUT, E extends Exception> Greedy<STATE, INPUT, OUTPUT, E> greedy(
				Greedy<STATE, INPUT, OUTPUT, E> integrator) {
			// Same as integrator, but types the lambda as Greedy.
			return integrator;
		}

		/** Specialized variant of IntegratorWithException for {@code greedy} integration. */
		interface Greedy<STATE, INPUT, OUTPUT, E extends Exception>
				extends IntegratorWithException<STATE, INPUT, OUTPUT, E> {
		}
	}

}
