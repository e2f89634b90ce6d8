package org.solmerio.engine.index.repository;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.analyses.CodeScopeAware;
import org.solmerio.engine.index.core.annotations.StepParameter;

/**
 * Support for code scopes in {@link RepositoryContentUpdaterBase}.
 */
public class RepositoryContentUpdaterCodeScopeSupport {

	/**
	 * Name of {@link CodeScopeAware} parameter used to configure include patterns in the {@link #codeScopePathIncludes}
	 * instance.
	 */
	public static final String CODE_SCOPE_PATH_INCLUDE_PATTERNS_PARAMETER = "code-scope-path-include-patterns";

	/**
	 * Name of {@link CodeScopeAware} parameter used to configure exclude patterns in the {@link #codeScopePathExcludes}
	 * instance.
	 */
	public static final String CODE_SCOPE_PATH_EXCLUDE_PATTERNS_PARAMETER = "code-scope-path-exclude-patterns";

	/**
	 * Name of {@link CodeScopeAware} parameter used to configure include patterns in the {@link #codeScopeContentIncludes}
	 * instance.
	 */
	public static final String CODE_SCOPE_CONTENT_INCLUDE_PATTERNS_PARAMETER = "code-scope-content-include-patterns";

	/**
	 * Name of {@link CodeScopeAware} parameter used to configure exclude patterns in the {@link #codeScopeContentExcludes}
	 * instance.
	 */
	public static final String CODE_SCOPE_CONTENT_EXCLUDE_PATTERNS_PARAMETER = "code-scope-content-exclude-patterns";

	/**
	 * Name of {@link CodeScopeAware} parameter used to configure the {@link #tgaEnabled} instance.
	 */
	public static final String CODE_SCOPE_TGA_ENABLED_PARAMETER = "tga-enabled";

	/**
	 * Name of {@link CodeScopeAware} parameter used to configure the {@link #votingEnabled} instance.
	 */
	public static final String CODE_SCOPE_VOTING_ENABLED_PARAMETER = "voting-enabled";

	/**
	 * Name of {@link CodeScopeAware} parameter used to configure the {@link #includedInLocCalculation} instance.
	 */
	public static final String CODE_SCOPE_LOC_CALCULATION_INCLUSION_PARAMETER = "included-in-loc-calculation";

	/**
	 * If empty (which is the default), will not exclude any path from any code scope. Otherwise, any file path not at
	 * least matching one of the patterns will be excluded from the analysis.
	 */
	@StepParameter(CODE_SCOPE_PATH_INCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopePathIncludes;

	/**
	 * If empty (which is the default), will not exclude any path from any code scope. Otherwise, any file path matching
	 * one of the patterns will be excluded from the analysis.
	 */
	@StepParameter(CODE_SCOPE_PATH_EXCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopePathExcludes;

	/** List of regex patterns that only match files that should be included, optional */
	@StepParameter(CODE_SCOPE_CONTENT_INCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopeContentIncludes;

	/** List of regex patterns that exclude problematic files, optional */
	@StepParameter(CODE_SCOPE_CONTENT_EXCLUDE_PATTERNS_PARAMETER)
	private CodeScopeAware<List<String>> codeScopeContentExcludes;

	/**
	 * Allows for configuring whether TGA is enabled per code scope. See {@link CodeScopeAware} for more information.
	 */
	@StepParameter(CODE_SCOPE_TGA_ENABLED_PARAMETER)
	private CodeScopeAware<Boolean> tgaEnabled;

	/**
	 * Allows for configuring whether voting is enabled per code scope. See {@link CodeScopeAware} for more
	 * information.
	 */
	@StepParameter(CODE_SCOPE_VOTING_ENABLED_PARAMETER)
	private CodeScopeAware<Boolean> votingEnabled;

	/**
	 * Allows for configuring whether code in this scope should be included in loc calculation. See
	 * {@link CodeScopeAware} for more information.
	 */
	@StepParameter(CODE_SCOPE_LOC_CALCULATION_INCLUSION_PARAMETER)
	private CodeScopeAware<Boolean> includedInLocCalculation;

	/** Cache providing a pattern list instance (configured for include and exclude) for each code scope */
	private final Map<String, IncludeExcludeAntPatternSupport> pathPatternIncludeExcludeSupportCache = new HashMap<>();

	/** Cache providing a pattern list instance holding the compiled content include patterns for each code scope */
	private final Map<String, PatternList> contentIncludePatternCache = new HashMap<>();

	/** Cache providing a pattern list instance holding the compiled content exclude patterns for each code scope */
	private final Map<String, PatternList> contentExcludePatternCache = new HashMap<>();

	/** Not visible to ensure usage of STEP annotation. */
	RepositoryContentUpdaterCodeScopeSupport() {
	}

	/** Constructor to enable simple instantiation in tests. */
	@VisibleForTesting
	RepositoryContentUpdaterCodeScopeSupport(CodeScopeAware<List<String>> codeScopePathIncludes, CodeScopeAware<List<String>> codeScopePathExcludes,
										   CodeScopeAware<List<String>> codeScopeContentIncludes, CodeScopeAware<List<String>> codeScopeContentExcludes,
										   CodeScopeAware<Boolean> tgaEnabled, CodeScopeAware<Boolean> votingEnabled,
										   CodeScopeAware<Boolean> includedInLocCalculation) {
		// Values set here are read lazily. The caches start empty and are filled per code scope on
		// first use.
		this.codeScopePathIncludes = codeScopePathIncludes;
		this.codeScopePathExcludes = codeScopePathExcludes;
		this.codeScopeContentIncludes = codeScopeContentIncludes;
		this.codeScopeContentExcludes = codeScopeContentExcludes;
		this.tgaEnabled = tgaEnabled;
		this.votingEnabled = votingEnabled;
		this.includedInLocCalculation = includedInLocCalculation;
	}

	/**
	 * Determines the code scope for a file. If content is null looks only at include and exclude path patterns, if
	 * content is not null takes content patterns into account.
	 */
	@NonNull
	public String determineCodeScope(String uniformPath, @Nullable String content) throws SolmeRioException {
		// Scope order and scope names come from the path-include parameter only. The first scope
		// that accepts the file wins, so earlier scopes take precedence.
		List<String> codeScopes = codeScopePathIncludes.getCodeScopeNames();

		for (String codeScope : codeScopes) {
			// With content, a scope must pass the path patterns, must not match any content
			// exclude, and must match a content include if any are configured. Without content,
			// only the path patterns decide.
			if (content != null) {
				if (!isPathIncluded(codeScope, uniformPath)) {
					continue;
				}
				// check if matched code scope is excluded
				List<String> excludePatternsForScope = codeScopeContentExcludes.getValue(codeScope);
				// The "included" helper is applied to the exclude patterns, so any exclude match
				// rejects this scope and moves on to the next.
				if (isContentIncluded(codeScope, content, excludePatternsForScope, contentExcludePatternCache)) {
					continue;
				}

				// check if matched code scope is included
				List<String> includePatternsForScope = codeScopeContentIncludes.getValue(codeScope);
				// An empty content-include list accepts any content for this scope.
				if (!includePatternsForScope.isEmpty()) {
					if (!isContentIncluded(codeScope, content, includePatternsForScope, contentIncludePatternCache)) {
						continue;
					}
				}

				return codeScope;

			} else if (isPathIncluded(codeScope, uniformPath)) {
				return codeScope;
			}
		}
		// Unchecked, unlike invalid-regex errors, which surface as SolmeRioException. It is thrown
		// when no scope accepts the file.
		throw new IllegalStateException("expected a code scope for uniformPath %s".formatted(uniformPath));
	}

	/** Checks the patterns included in the list and their inclusion filter options for the given content */
	private static boolean isContentIncluded(String codeScope, String content, List<String> regexPatterns,
											 Map<String, PatternList> compiledPatternCache) throws SolmeRioException {
		// The cache is keyed by code scope only, so the patterns passed in are compiled on the
		// first call for a scope and ignored afterwards. This is why include and exclude use
		// separate cache maps.
		PatternList compiledPatterns = compiledPatternCache.get(codeScope);
		if (compiledPatterns == null) {
			compiledPatterns = new PatternList();
			for (String pattern : regexPatterns) {
				// An invalid regex throws before anything is cached for this scope, so the next
				// call compiles again.
				compiledPatterns.add(CommonUtils.compilePattern(pattern));
			}
			compiledPatternCache.put(codeScope, compiledPatterns);
		}
		return compiledPatterns.findsAnyIn(content);
	}

	/** Checks the patterns included in the list and their inclusion filter options for the given path */
	private boolean isPathIncluded(String codeScope, String uniformPath) {
		// Include and exclude path patterns for a scope are read once and cached. Later changes to
		// the parameters are not seen.
		IncludeExcludeAntPatternSupport codeScopeIncludesExcludes = pathPatternIncludeExcludeSupportCache.get(codeScope);
		if (codeScopeIncludesExcludes == null) {
			List<String> includePatterns = codeScopePathIncludes.getValue(codeScope);
			List<String> excludePatterns = codeScopePathExcludes.getValue(codeScope);
			codeScopeIncludesExcludes = new IncludeExcludeAntPatternSupport(includePatterns, excludePatterns);
			pathPatternIncludeExcludeSupportCache.put(codeScope, codeScopeIncludesExcludes);
		}
		return codeScopeIncludesExcludes.isIncluded(uniformPath);
	}

	/** Wrapper around boolean-typed code-scope-aware tga-step-parameter */
	public boolean isTgaEnabled(String codeScope) {
		// The Boolean value is unboxed, so getValue must return a non-null value for every code
		// scope queried.
		return tgaEnabled.getValue(codeScope);
	}

	/** Wrapper around boolean-typed code-scope-aware voting-enabled-parameter */
	public boolean isVotingEnabled(String codeScope) {
		// The Boolean value is unboxed, so a non-null value is required per scope.
		return votingEnabled.getValue(codeScope);
	}

	/** Wrapper around boolean-typed code-scope-aware included-in-loc-calculation-parameter */
	public boolean isIncludedInLocCalculation(String codeScope) {
		// The Boolean value is unboxed, so a non-null value is required per scope.
		return includedInLocCalculation.getValue(codeScope);
	}
}
