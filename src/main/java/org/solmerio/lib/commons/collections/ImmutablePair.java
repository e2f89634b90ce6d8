package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of two values that cannot be changed. Pairs compare by their first and then by their second
 * element, provided both are {@link Comparable}.
 */
public class ImmutablePair<S, T> implements Comparable<ImmutablePair<S, T>>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The first element. */
	protected S first;

	/** The second element. */
	protected T second;

	/** Constructor. */
	public ImmutablePair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Copy constructor. */
	public ImmutablePair(ImmutablePair<? extends S, ? extends T> other) {
		this(other.first, other.second);
	}

	/** Returns the first element. */
	public S getFirst() {
		return first;
	}

	/** Returns the second element. */
	public T getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ImmutablePair<?, ?> pair)) {
			return false;
		}
		return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(first) * 31 + Objects.hashCode(second);
	}

	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compareTo(ImmutablePair<S, T> other) {
		int result = ((Comparable) first).compareTo(other.first);
		if (result != 0) {
			return result;
		}
		return ((Comparable) second).compareTo(other.second);
	}
}
