package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.solmerio.engine.index.core.annotations.StepParameter;

/**
 * Manages the {@link #INCLUDE_PATTERN_PARAMETER} and {@link #EXCLUDE_PATTERN_PARAMETER}.
 */
public class IncludeExcludeStepParameter<T> {

	/**
	 * Pattern parameter allowing to specify files or directories to consider in the analysis.
	 */
	public static final String INCLUDE_PATTERN_PARAMETER = "include-pattern";

	/**
	 * Pattern parameter allowing to specify files or directories to exclude from the analysis.
	 */
	public static final String EXCLUDE_PATTERN_PARAMETER = "exclude-pattern";

	/**
	 * Pattern parameter allowing to specify files or directories within the included files to consider in the
	 * analysis.
	 */
	@StepParameter(value = INCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> includePatterns = new ArrayList<>();

	/**
	 * Pattern parameter allowing to specify files or directories within the included files to exclude from the
	 * analysis.
	 */
	@StepParameter(value = EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> excludePatterns = new ArrayList<>();

	/**
	 * Null means not compiled yet. If compileFunction returns null, get() recompiles on every
	 * call.
	 */
	private T compiledPatterns;

	private final BiFunction<List<String>, List<String>, T> compileFunction;

	public IncludeExcludeStepParameter(BiFunction<List<String>, List<String>, T> compileFunction) {
		this.compileFunction = compileFunction;
	}

	/**
	 * Returns the compiled include and exclude patterns, compiling them on first access.
	 */
	public T get() {
		if (compiledPatterns == null) {
			// The live pattern lists are passed, so the result reflects all patterns added so far.
			compiledPatterns = compileFunction.apply(includePatterns, excludePatterns);
		}
		return compiledPatterns;
	}

	public void addPatterns(List<String> includePatterns, List<String> excludePatterns) {
		// Drops the cached result so the next get() compiles the added patterns too.
		compiledPatterns = null;
		this.includePatterns.addAll(includePatterns);
		this.excludePatterns.addAll(excludePatterns);
	}

	public boolean isEmpty() {
		// Empty only when neither include nor exclude patterns were given.
		return includePatterns.isEmpty() && excludePatterns.isEmpty();
	}
}
