package org.solmerio.engine.core.stream;

import java.util.stream.Gatherer;

import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Implementation support for {@link IGathererWithException}: the shared default functions, plain
 * gatherers built from functions, and the composition of two gatherers.
 */
final class GathererWithExceptionSupport {

	private GathererWithExceptionSupport() {
		throw new AssertionError("Utility class");
	}

	/**
	 * The default functions. They are recognized by identity: the default initializer marks a
	 * stateless gatherer, the default combiner a sequential-only one and the default finisher one
	 * that does nothing at the end.
	 */
	@SuppressWarnings("rawtypes")
	enum Value implements SupplierWithException<Object, RuntimeException>,
			BiFunctionWithException<Object, Object, Object, RuntimeException>,
			BiConsumerWithException<Object, Gatherer.Downstream, RuntimeException> {

		DEFAULT;

		/** Combiner of gatherers without state. */
		private final BiFunctionWithException<Void, Void, Void, RuntimeException> statelessCombiner = (left,
				right) -> null;

		/** The default initializer: no state. */
		@Override
		public Object get() {
			return null;
		}

		/** The default combiner, which must never be called: the gatherer is sequential only. */
		@Override
		public Object apply(Object left, Object right) {
			throw new UnsupportedOperationException("This gatherer cannot be evaluated in parallel");
		}

		/** The default finisher: does nothing. */
		@Override
		public void accept(Object state, Gatherer.Downstream downstream) {
			// Nothing to do
		}

		SupplierWithException<?, ?> initializer() {
			return this;
		}

		BiFunctionWithException<?, ?, ?, ?> combiner() {
			return this;
		}

		BiConsumerWithException<?, ?, ?> finisher() {
			return this;
		}

		@SuppressWarnings("unchecked")
		<E extends Exception> BiFunctionWithException<Void, Void, Void, E> statelessCombiner() {
			return (BiFunctionWithException<Void, Void, Void, E>) (BiFunctionWithException) statelessCombiner;
		}
	}

	/** A gatherer made of the given functions. */
	record GatherWithExceptionImpl<T, A, R, E extends Exception>(SupplierWithException<A, E> initializer,
			IGathererWithException.IntegratorWithException<A, T, R, E> integrator,
			BiFunctionWithException<A, A, A, E> combiner,
			BiConsumerWithException<A, Gatherer.Downstream<? super R>, E> finisher)
			implements IGathererWithException<T, A, R, E> {

		/** The casts keep the identity of the default functions; a function throwing a subtype of E throws E. */
		@SuppressWarnings("unchecked")
		static <T, A, R, E extends Exception> GatherWithExceptionImpl<T, A, R, E> of(
				SupplierWithException<A, ? extends E> initializer,
				IGathererWithException.IntegratorWithException<A, T, R, ? extends E> integrator,
				BiFunctionWithException<A, A, A, ? extends E> combiner,
				BiConsumerWithException<A, Gatherer.Downstream<? super R>, ? extends E> finisher) {
			return new GatherWithExceptionImpl<>((SupplierWithException<A, E>) initializer,
					(IGathererWithException.IntegratorWithException<A, T, R, E>) integrator,
					(BiFunctionWithException<A, A, A, E>) combiner,
					(BiConsumerWithException<A, Gatherer.Downstream<? super R>, E>) finisher);
		}
	}

	/**
	 * The gatherer that feeds every output of the left gatherer into the right one. Checked
	 * exceptions of the right gatherer pass the left one's downstream as {@link Tunnel}.
	 */
	static final class Composite<T, A, R, AA, RR, E extends Exception>
			implements IGathererWithException<T, Composite.State<A, AA>, RR, E> {

		private final IGathererWithException<T, A, R, E> left;

		private final IGathererWithException<R, AA, RR, E> right;

		private Composite(IGathererWithException<T, A, R, E> left, IGathererWithException<R, AA, RR, E> right) {
			this.left = left;
			this.right = right;
		}

		@SuppressWarnings("unchecked")
		static <T, A, R, RR, E extends Exception> IGathererWithException<T, ?, RR, E> of(
				IGathererWithException<T, A, R, E> left,
				IGathererWithException<? super R, ?, ? extends RR, ? extends E> right) {
			// Safe: right accepts every R, only outputs RR and only throws subtypes of E.
			return new Composite<>(left, (IGathererWithException<R, Object, RR, E>) right);
		}

		/** The states of both gatherers. */
		static final class State<A, AA> {
			private A left;
			private AA right;
			private boolean rightRejected;

			private State(A left, AA right) {
				this.left = left;
				this.right = right;
			}
		}

		@Override
		public SupplierWithException<State<A, AA>, E> initializer() throws E {
			SupplierWithException<A, E> leftInitializer = left.initializer();
			SupplierWithException<AA, E> rightInitializer = right.initializer();
			return () -> new State<>(leftInitializer.get(), rightInitializer.get());
		}

		@Override
		public IntegratorWithException<State<A, AA>, T, RR, E> integrator() throws E {
			IntegratorWithException<A, T, R, E> leftIntegrator = left.integrator();
			IntegratorWithException<AA, R, RR, E> rightIntegrator = right.integrator();
			return (state, element, downstream) -> {
				Gatherer.Downstream<R> between = between(state, rightIntegrator, downstream);
				try {
					return leftIntegrator.integrate(state.left, element, between) && !between.isRejecting();
				} catch (Tunnel tunnel) {
					throw Composite.<E> unwrap(tunnel);
				}
			};
		}

		@Override
		public BiFunctionWithException<State<A, AA>, State<A, AA>, State<A, AA>, E> combiner() throws E {
			BiFunctionWithException<A, A, A, E> leftCombiner = left.combiner();
			BiFunctionWithException<AA, AA, AA, E> rightCombiner = right.combiner();
			if (leftCombiner == Value.DEFAULT.combiner() || rightCombiner == Value.DEFAULT.combiner()) {
				return IGathererWithException.defaultCombiner();
			}
			return (first, second) -> {
				State<A, AA> combined = new State<>(leftCombiner.apply(first.left, second.left),
						rightCombiner.apply(first.right, second.right));
				combined.rightRejected = first.rightRejected || second.rightRejected;
				return combined;
			};
		}

		@Override
		public BiConsumerWithException<State<A, AA>, Gatherer.Downstream<? super RR>, E> finisher() throws E {
			BiConsumerWithException<A, Gatherer.Downstream<? super R>, E> leftFinisher = left.finisher();
			BiConsumerWithException<AA, Gatherer.Downstream<? super RR>, E> rightFinisher = right.finisher();
			IntegratorWithException<AA, R, RR, E> rightIntegrator = right.integrator();
			return (state, downstream) -> {
				if (!state.rightRejected) {
					try {
						leftFinisher.accept(state.left, between(state, rightIntegrator, downstream));
					} catch (Tunnel tunnel) {
						throw Composite.<E> unwrap(tunnel);
					}
				}
				rightFinisher.accept(state.right, downstream);
			};
		}

		/** The downstream of the left gatherer, which integrates into the right one. */
		private static <R, AA, RR> Gatherer.Downstream<R> between(State<?, AA> state,
				IntegratorWithException<AA, R, RR, ?> rightIntegrator, Gatherer.Downstream<? super RR> downstream) {
			return new Gatherer.Downstream<>() {
				@Override
				public boolean push(R element) {
					if (isRejecting()) {
						return false;
					}
					try {
						if (!rightIntegrator.integrate(state.right, element, downstream)) {
							state.rightRejected = true;
						}
					} catch (RuntimeException e) {
						throw e;
					} catch (Exception e) {
						throw new Tunnel(e);
					}
					return !isRejecting();
				}

				@Override
				public boolean isRejecting() {
					return state.rightRejected || downstream.isRejecting();
				}
			};
		}

		/** Only checked exceptions of the right integrator, i.e. of type E, are tunneled. */
		@SuppressWarnings("unchecked")
		private static <E extends Exception> E unwrap(Tunnel tunnel) {
			return (E) tunnel.getCause();
		}
	}

	/** Carries a checked exception through a {@link Gatherer.Downstream}. */
	private static final class Tunnel extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private Tunnel(Exception cause) {
			super(cause);
		}
	}
}
