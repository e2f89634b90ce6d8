package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pair of two values that cannot be changed.
 */
public class ImmutablePair<S, T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The first element. */
	protected S first;

	/** The second element. */
	protected T second;

	/** Constructor. */
	@JsonCreator
	public ImmutablePair(@JsonProperty("first") S first, @JsonProperty("second") T second) {
		this.first = first;
		this.second = second;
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
}
