package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryToken.EType;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Suggests completions for the last token of a query (see {@link QueryParser}): field names where a field is
 * expected, and values of the field where a value is expected. Values are the given additional values of the field,
 * followed by the values the objects of the index have.
 */
public class IndexAutocompleter {

	/** The index whose objects provide field names and values. */
	private final IKeyedObjectIndex<?> index;

	/** Values suggested first for a field (e.g. functions such as "currentUser()"). */
	private final Map<String, List<String>> additionalValues;

	/** Fields that the objects do not have but queries may use, with their values. */
	private final Map<String, List<String>> additionalFields;

	/** The maximum number of suggestions. */
	private final int maxSuggestions;

	/** Constructor. */
	public IndexAutocompleter(IKeyedObjectIndex<?> index, Map<String, List<String>> additionalValues,
			Map<String, List<String>> additionalFields, int maxSuggestions) {
		this.index = index;
		this.additionalValues = additionalValues;
		this.additionalFields = additionalFields;
		this.maxSuggestions = maxSuggestions;
	}

	/** Returns the suggestions for the last token of the query. */
	public AutocompletionResult getSuggestions(String query) throws StorageException {
		List<QueryToken> tokens;
		try {
			tokens = QueryParser.tokenize(query);
		} catch (QueryParsingException e) {
			return new AutocompletionResult(query.length(), List.of());
		}
		boolean endsWithSpace = query.isEmpty() || Character.isWhitespace(query.charAt(query.length() - 1));
		QueryToken last = null;
		if (!tokens.isEmpty() && !endsWithSpace && tokens.get(tokens.size() - 1).getType() != EType.OPERATOR) {
			last = tokens.remove(tokens.size() - 1);
		}
		String prefix = "";
		int replacementStart = query.length();
		if (last != null) {
			prefix = last.getText();
			replacementStart = last.getPosition();
		}
		QueryToken previous = null;
		if (!tokens.isEmpty()) {
			previous = tokens.get(tokens.size() - 1);
		}
		Set<String> candidates;
		if (previous != null && previous.getType() == EType.OPERATOR && tokens.size() >= 2) {
			candidates = collectValues(tokens.get(tokens.size() - 2).getText());
		} else {
			candidates = collectFieldNames();
		}
		List<String> suggestions = new ArrayList<>();
		String lowerCasePrefix = prefix.toLowerCase(Locale.ROOT);
		for (String candidate : candidates) {
			if (suggestions.size() >= maxSuggestions) {
				break;
			}
			if (candidate.toLowerCase(Locale.ROOT).startsWith(lowerCasePrefix)) {
				suggestions.add(candidate);
			}
		}
		return new AutocompletionResult(replacementStart, suggestions);
	}

	/** Returns the known field names, sorted. */
	private Set<String> collectFieldNames() {
		Set<String> fieldNames = new TreeSet<>(index.getDescriber().getFieldNames());
		fieldNames.addAll(additionalFields.keySet());
		return fieldNames;
	}

	/** Returns the values of the field: the additional ones first, then those of the objects (sorted). */
	private Set<String> collectValues(String fieldName) throws StorageException {
		Set<String> values = new LinkedHashSet<>(additionalValues.getOrDefault(fieldName, List.of()));
		values.addAll(new TreeSet<>(additionalFields.getOrDefault(fieldName, List.of())));
		if (index.getDescriber().getFieldNames().contains(fieldName)) {
			values.addAll(collectObjectValues(index, fieldName));
		}
		return values;
	}

	/** Returns the distinct values the objects of the index have for the field, sorted. */
	private static <T> Set<String> collectObjectValues(IKeyedObjectIndex<T> index, String fieldName)
			throws StorageException {
		Set<String> values = new TreeSet<>();
		for (T object : index.getAllObjects()) {
			Object value = index.getDescriber().getFieldValue(object, fieldName);
			if (value != null) {
				values.add(value.toString());
			}
		}
		return values;
	}
}
