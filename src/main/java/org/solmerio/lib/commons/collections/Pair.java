package org.solmerio.lib.commons.collections;

/**
 * A pair of two values whose elements may be changed.
 */
public class Pair<S, T> extends ImmutablePair<S, T> implements Cloneable {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public Pair(S first, T second) {
		super(first, second);
	}

	/** Copy constructor. */
	public Pair(ImmutablePair<? extends S, ? extends T> other) {
		super(other);
	}

	/** Creates a new pair. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Sets the first element. */
	public void setFirst(S first) {
		this.first = first;
	}

	/** Sets the second element. */
	public void setSecond(T second) {
		this.second = second;
	}

	@Override
	public Pair<S, T> clone() {
		return new Pair<>(first, second);
	}
}
