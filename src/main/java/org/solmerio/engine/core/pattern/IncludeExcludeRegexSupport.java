package org.solmerio.engine.core.pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Decides by include and exclude regexes whether a string, e.g. a branch name, is included. A
 * string is included if it matches an include pattern, or no include pattern is given, and
 * matches no exclude pattern.
 */
public class IncludeExcludeRegexSupport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The include patterns as given. */
	private final List<String> includePatterns;

	/** The exclude patterns as given. */
	private final List<String> excludePatterns;

	/** The compiled include patterns. */
	private final PatternList compiledIncludes = new PatternList();

	/** The compiled exclude patterns. */
	private final PatternList compiledExcludes = new PatternList();

	/** Constructor. Invalid regexes throw a {@link java.util.regex.PatternSyntaxException}. */
	public IncludeExcludeRegexSupport(List<String> includePatterns, List<String> excludePatterns) {
		this(includePatterns, excludePatterns, Pattern::compile);
	}

	/** Constructor compiling the patterns with the given function. */
	protected IncludeExcludeRegexSupport(List<String> includePatterns, List<String> excludePatterns,
			Function<String, Pattern> compiler) {
		this.includePatterns = new ArrayList<>(includePatterns);
		this.excludePatterns = new ArrayList<>(excludePatterns);
		includePatterns.forEach(pattern -> compiledIncludes.add(compiler.apply(pattern)));
		excludePatterns.forEach(pattern -> compiledExcludes.add(compiler.apply(pattern)));
	}

	/** Returns whether the string is included. */
	public boolean isIncluded(String string) {
		return (compiledIncludes.isEmpty() || compiledIncludes.matchesAny(string)) && !isExplicitlyExcluded(string);
	}

	/** Returns whether the string matches an exclude pattern. */
	public boolean isExplicitlyExcluded(String string) {
		return compiledExcludes.matchesAny(string);
	}

	/** Returns the include patterns as given. */
	public List<String> getIncludePatterns() {
		return includePatterns;
	}

	/** Returns the exclude patterns as given. */
	public List<String> getExcludePatterns() {
		return excludePatterns;
	}
}
