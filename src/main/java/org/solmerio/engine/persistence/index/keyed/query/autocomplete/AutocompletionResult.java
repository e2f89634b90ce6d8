package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Suggestions for completing a query: each suggestion replaces the part of the query from the replacement start to
 * its end.
 */
public class AutocompletionResult {

	/** The position in the query from which a suggestion replaces the text. */
	@JsonProperty("replacementStart")
	private final int replacementStart;

	/** The suggestions. */
	@JsonProperty("suggestions")
	private final List<String> suggestions;

	/** Constructor. */
	@JsonCreator
	public AutocompletionResult(@JsonProperty("replacementStart") int replacementStart,
			@JsonProperty("suggestions") List<String> suggestions) {
		this.replacementStart = replacementStart;
		this.suggestions = suggestions;
	}

	/** Returns the position in the query from which a suggestion replaces the text. */
	public int getReplacementStart() {
		return replacementStart;
	}

	/** Returns the suggestions. */
	public List<String> getSuggestions() {
		return suggestions;
	}
}
