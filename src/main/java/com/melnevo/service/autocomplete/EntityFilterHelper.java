package com.melnevo.service.autocomplete;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import jakarta.ws.rs.BadRequestException;

/**
 * Filters entities by a search query for autocompletion. An entity matches if the string it is compared by contains
 * the query (ignoring case) or, in regex mode, contains a match of the query as a regular expression.
 */
public class EntityFilterHelper<T> {

	/** Maps an entity to the string it is compared by. */
	private final Function<T, String> toStringFunction;

	/** Constructor for entities that are compared by their {@link Object#toString()}. */
	public EntityFilterHelper() {
		this(String::valueOf);
	}

	/** Constructor. */
	public EntityFilterHelper(Function<T, String> toStringFunction) {
		this.toStringFunction = toStringFunction;
	}

	/**
	 * Returns at most maxResults of the entities that match the query, ordered by the comparator.
	 *
	 * @throws BadRequestException
	 *             if regex is set and the query is no valid regular expression.
	 */
	public Stream<T> filter(Collection<T> entities, String query, boolean regex, int maxResults,
			Comparator<? super T> comparator) {
		Predicate<String> matcher = createMatcher(query, regex);
		return entities.stream().filter(entity -> matcher.test(toStringFunction.apply(entity))).sorted(comparator)
				.limit(maxResults);
	}

	/** Returns a predicate telling whether a string matches the query. */
	private static Predicate<String> createMatcher(String query, boolean regex) {
		if (regex) {
			try {
				Pattern pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
				return string -> string != null && pattern.matcher(string).find();
			} catch (PatternSyntaxException e) {
				throw new BadRequestException("Invalid regular expression: " + query, e);
			}
		}
		String lowerCaseQuery = query.toLowerCase(Locale.ROOT);
		return string -> string != null && string.toLowerCase(Locale.ROOT).contains(lowerCaseQuery);
	}
}
