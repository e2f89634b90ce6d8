package org.solmerio.engine.core.pattern;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a regex-based replacement operation
 */
public class StringTransformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PairList<Pattern, String> transformations;

	public StringTransformation() {
		this.transformations = new PairList<>();
	}

	public StringTransformation(PairList<Pattern, String> transformations) {
		// The given list is stored as is, not copied, so later add calls change the caller's list
		// too.
		this.transformations = transformations;
	}

	/** Adds a regex {@link Pattern} and its replacement to this transformation. */
	public void add(String searchPattern, String replacement) throws SolmeRioException {
		// An invalid regex is reported as SolmeRioException and nothing is added.
		transformations.add(CommonUtils.compilePattern(searchPattern), replacement);
	}

	/** Adds a regex {@link Pattern} and its replacement to this transformation. */
	public void add(Pattern searchPattern, String replacement) {
		transformations.add(searchPattern, replacement);
	}

	/** Applies the transformation to the given input */
	public String apply(String string) {
		return StringUtils.replaceAll(string, transformations);
	}

	/** Applies the transformation to the given input while also not matching the empty string */
	public String applyWithoutMatchingEmptyString(String string) {
		return StringUtils.replaceAllNonEmptyMatches(string, transformations);
	}

	/** Returns true if this transformation set contains any regexes at all */
	public boolean containsTransformations() {
		return !transformations.isEmpty();
	}

	/** Converts a {@link PairList} of {@link String}s into a {@link StringTransformation}. The
	 *  search patterns of the {@link PairList} will be interpreted as regexes and thus must be
	 *  valid regular expressions */
	public static StringTransformation fromStringPairs(PairList<String, String> input) throws SolmeRioException {
		// Each replacement keeps its place next to its compiled pattern; one invalid pattern fails
		// the whole conversion with SolmeRioException.
		return new StringTransformation(input.mapFirst(searchPattern -> CommonUtils.compilePattern(searchPattern)));
	}
}
