package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one map that can be looked up from both sides.
 */
public class BidirectionalMap<S, T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Second values by first value. */
	private final Map<S, T> firstToSecond = new HashMap<>();

	/** First values by second value. */
	private final Map<T, S> secondToFirst = new HashMap<>();

	/** Stores the pair, removing the pairs either value was part of before. */
	public void put(S first, T second) {
		T oldSecond = firstToSecond.remove(first);
		if (oldSecond != null) {
			secondToFirst.remove(oldSecond);
		}
		S oldFirst = secondToFirst.remove(second);
		if (oldFirst != null) {
			firstToSecond.remove(oldFirst);
		}
		firstToSecond.put(first, second);
		secondToFirst.put(second, first);
	}

	/** Returns whether the value is stored as a first value. */
	public boolean containsFirst(S first) {
		return firstToSecond.containsKey(first);
	}

	/** Returns whether the value is stored as a second value. */
	public boolean containsSecond(T second) {
		return secondToFirst.containsKey(second);
	}

	/** Returns the second value for the first value or null. */
	public T getSecond(S first) {
		return firstToSecond.get(first);
	}
}
