package org.solmerio.lib.commons.predicate;

import java.util.function.Predicate;

/**
 * Helpers for predicates.
 */
public final class PredicateUtils {

	private PredicateUtils() {
		// static helpers only
	}

	/** Returns the negation of the predicate. */
	public static <T> Predicate<T> not(Predicate<T> predicate) {
		return predicate.negate();
	}
}
