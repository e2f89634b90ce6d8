package org.solmerio.engine.core.stream;

import java.util.stream.Gatherer;

/**
 * Delegating {@link IGathererWithException.IntegratorWithException}.
 */
sealed class DelegatingIntegratorWithException<STATE, INPUT, OUTPUT, E extends Exception>
		implements IGathererWithException.IntegratorWithException<STATE, INPUT, OUTPUT, E>
		permits DelegatingIntegratorWithException.Greedy {

	/** The delegate of this integrator */
	private final Gatherer.Integrator<STATE, INPUT, OUTPUT> delegate;

	/**
	 * Creates a {@link IGathererWithException.IntegratorWithException} that delegates the
	 * integration tasks to the given {@link Gatherer.Integrator}
	 */
	public DelegatingIntegratorWithException(Gatherer.Integrator<STATE, INPUT, OUTPUT> delegate) {
		this.delegate = delegate;
	}

	/**
	 * Returns the delegate of the {@link DelegatingIntegratorWithException}.
	 */
	public Gatherer.Integrator<STATE, INPUT, OUTPUT> getDelegate() {
		return delegate;
	}

	@Override
	public boolean integrate(STATE state, INPUT element, Gatherer.Downstream<? super OUTPUT> downstream) throws E {
		// The delegate cannot throw checked exceptions. Its boolean is returned unchanged: false
		// means no further elements are wanted.
		return delegate.integrate(state, element, downstream);
	}

	/**
	 * Delegating {@link IGathererWithException.IntegratorWithException.Greedy}.
	 */
	public static final class Greedy<STATE, INPUT, OUTPUT, E extends Exception>
			extends DelegatingIntegratorWithException<STATE, INPUT, OUTPUT, E>
			implements IGathererWithException.IntegratorWithException.Greedy<STATE, INPUT, OUTPUT, E> {

		/**
		 * Creates a {@link IGathererWithException.IntegratorWithException.Greedy} that delegates the
		 * integration tasks to the given {@link Gatherer.Integrator.Greedy}
		 */
		public Greedy(Gatherer.Integrator.Greedy<STATE, INPUT, OUTPUT> delegate) {
			// The constructor accepts only a Greedy delegate, so the cast in getDelegate always
			// succeeds.
			super(delegate);
		}

		/**
		 * Returns the delegate of the {@link Greedy}.
		 */
		@Override
		public Gatherer.Integrator.Greedy<STATE, INPUT, OUTPUT> getDelegate() {
			// Covariant return type override
			return (Gatherer.Integrator.Greedy<STATE, INPUT, OUTPUT>) super.getDelegate();
		}

	}
}
