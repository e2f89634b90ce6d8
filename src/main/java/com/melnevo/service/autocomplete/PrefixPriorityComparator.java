package com.melnevo.service.autocomplete;

import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Orders autocompletion results: entities whose string starts with the search query (ignoring case; in regex mode:
 * whose string starts with a match of the query) come first, the rest after them. Within both groups the strings are
 * ordered by a string comparator, by default case-insensitively.
 */
public class PrefixPriorityComparator<T> implements Comparator<T> {

	/** The lower-case query if not in regex mode. */
	private final String lowerCaseQuery;

	/** The query as pattern in regex mode, otherwise <code>null</code>. */
	private final Pattern pattern;

	/** Maps an entity to the string it is compared by. */
	private final Function<? super T, String> toStringFunction;

	/** Orders the strings within the prefix and non-prefix group. */
	private final Comparator<String> stringComparator;

	/** Constructor for entities that are compared by their {@link Object#toString()}. */
	public PrefixPriorityComparator(String query, boolean regex) {
		this(query, regex, String::valueOf);
	}

	/** Constructor. */
	public PrefixPriorityComparator(String query, boolean regex, Function<? super T, String> toStringFunction) {
		this(query, regex, toStringFunction, String.CASE_INSENSITIVE_ORDER);
	}

	/** Constructor. */
	public PrefixPriorityComparator(String query, boolean regex, Function<? super T, String> toStringFunction,
			Comparator<String> stringComparator) {
		this.lowerCaseQuery = query.toLowerCase(Locale.ROOT);
		this.pattern = regex ? Pattern.compile(query, Pattern.CASE_INSENSITIVE) : null;
		this.toStringFunction = toStringFunction;
		this.stringComparator = Comparator.nullsLast(stringComparator);
	}

	@Override
	public int compare(T first, T second) {
		String firstString = toStringFunction.apply(first);
		String secondString = toStringFunction.apply(second);
		int prefixComparison = Boolean.compare(!startsWithQuery(firstString), !startsWithQuery(secondString));
		if (prefixComparison != 0) {
			return prefixComparison;
		}
		return stringComparator.compare(firstString, secondString);
	}

	/** Returns whether the given string starts with the query. */
	private boolean startsWithQuery(String string) {
		if (string == null) {
			return false;
		}
		if (pattern != null) {
			return pattern.matcher(string).lookingAt();
		}
		return string.toLowerCase(Locale.ROOT).startsWith(lowerCaseQuery);
	}
}
