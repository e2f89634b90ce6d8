package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A pair of two values whose elements may be changed.
 */
public class Pair<S, T> extends ImmutablePair<S, T> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public Pair(@JsonProperty("first") S first, @JsonProperty("second") T second) {
		super(first, second);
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
}
