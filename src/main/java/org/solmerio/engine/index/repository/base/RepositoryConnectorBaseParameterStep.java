package org.solmerio.engine.index.repository.base;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Common step parameters for repository connectors. */
public class RepositoryConnectorBaseParameterStep {

	/** Name of parameter {@value} as defined in class. */
	public static final String PATH_SUFFIX_PARAMETER = "path-suffix";
	/** Name of parameter {@value} as defined in class. */
	public static final String START_REVISION_PARAMETER = "start-revision";
	/** Name of parameter {@value} as defined in class. */
	public static final String END_REVISION_PARAMETER = "end-revision";
	/** Name of parameter {@value} as defined in class. */
	public static final String MINIMAL_START_TIMESTAMP_PARAMETER = "minimal-start-timestamp";
	/** Name of parameter {@value} as defined in class. */
	public static final String DEFAULT_BRANCH_NAME_PARAMETER = "default-branch-name";
	/** Name of parameter {@value} as defined in class. */
	public static final String BRANCHING_PARAMETER = "branching";
	/** Name of parameter {@value} as defined in class. */
	public static final String BRANCH_PATH_SUFFIX_PARAMETER = "branch-path-suffix";
	/** Name of parameter {@value} as defined in class. */
	public static final String INTERNAL_PROJECT_ID_PARAMETER = "internal-project-id";
	/** Name of parameter {@value} as defined in class. */
	public static final String CONNECTION_IDENTIFIER_PARAMETER = "connection-identifier";
	/** Name of parameter {@value} as defined in class. */
	public static final String POLLING_INTERVAL_SECONDS_PARAMETER = "polling-interval";

	/** Generated prefix used by parameters */
	private static final String CODE_INCLUDE_EXCLUDE_PATTERN = "code-";
	/** Name of parameter {@value} as defined in class. */
	public static final String CODE_EXCLUDE_PATTERN_PARAMETER = "code-exclude-pattern";
	/** Name of parameter {@value} as defined in class. */
	public static final String CODE_INCLUDE_PATTERN_PARAMETER = "code-include-pattern";
	/** Generated prefix used by parameters */
	private static final String BRANCH_INCLUDE_EXCLUDE_PATTERN = "branch-";
	/** Name of parameter {@value} as defined in class. */
	public static final String BRANCH_EXCLUDE_PATTERN_PARAMETER = "branch-exclude-pattern";
	/** Name of parameter {@value} as defined in class. */
	public static final String BRANCH_INCLUDE_PATTERN_PARAMETER = "branch-include-pattern";

	/** Generated prefix used by parameters */
	private static final String TEST_CODE_INCLUDE_EXCLUDE_PATTERN = "test-code-";
	/** Name of parameter {@value} as defined in class. */
	public static final String TEST_CODE_EXCLUDE_PATTERN_PARAMETER = "test-code-exclude-pattern";
	/** Name of parameter {@value} as defined in class. */
	public static final String TEST_CODE_INCLUDE_PATTERN_PARAMETER = "test-code-include-pattern";

	/** Default polling interval value. */
	public static final int DEFAULT_POLLING_INTERVAL_SECONDS = 60;

	/** Id of the internal project the repository belongs to. */
	@StepParameter(INTERNAL_PROJECT_ID_PARAMETER)
	private InternalProjectId projectId;

	/**
	 * Path suffix (within the repository) at which the repositories files reside,
	 * e.g. {@code trunk}. If this is left empty (default), all files contained in
	 * the repository will be processed.
	 */
	@StepParameter(value = PATH_SUFFIX_PARAMETER, optional = true)
	private String pathSuffix = "";

	/**
	 * Start revision or date (possibly "0" for the first revision). If this is not
	 * set, the connector tries to figure out where the contents of repository
	 * started automatically.
	 */
	@StepParameter(value = START_REVISION_PARAMETER, optional = true)
	private String startDateOrRevision;

	/**
	 * The minimal timestamp to take into account for connecting to the repository.
	 * Timestamps lower than this value should be ignored. The timestamp must be
	 * provided in milliseconds since 1970 (epoch-millisecond).
	 */
	@StepParameter(value = MINIMAL_START_TIMESTAMP_PARAMETER, optional = true)
	private long minimalStartTimestamp = 0;

	/**
	 * The end revision or date. If empty, the latest version is used.
	 */
	@StepParameter(value = END_REVISION_PARAMETER, optional = true)
	private String endDateOrRevision;

	/** Name of the branch considered to hold the default content */
	@StepParameter(DEFAULT_BRANCH_NAME_PARAMETER)
	private String defaultBranchName;

	/** Flag to enable loading of branches. */
	@StepParameter(value = BRANCHING_PARAMETER, optional = true)
	private boolean branchingEnabled;

	/**
	 * Path suffix (within the repository) at which the repositories branches reside,
	 * e.g. {@code trunk}. If this is left empty (default), all branches contained
	 * in the branches folder will be processed. Note: the main branch needs to be
	 * configured by specifying the {@value #PATH_SUFFIX_PARAMETER}. Only has an
	 * effect if "{@value #BRANCHING_PARAMETER}" is set.
	 */
	@StepParameter(value = BRANCH_PATH_SUFFIX_PARAMETER, optional = true)
	private String branchPathSuffix = "";

	/**
	 * Basic include / exclude ant pattern at file level. Applied to files relative
	 * to the {@value #PATH_SUFFIX_PARAMETER}.
	 */
	@StepParameterObject(namePrefix = CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeAntPatternSupport> codePatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeAntPatternSupport::new);

	/**
	 * Regular expression pattern for branch matching. If some include patterns are
	 * configured, only branches matching at least one pattern will be loaded. If
	 * some exclude patterns are configured, no branch will be loaded whose name
	 * matches any of the patterns, <b>even if</b> there are configured include
	 * patterns.<br/>
	 * Wildcards: Java style: e.g. <code>Der.*glaskugel</code> matches all branches
	 * containing "Der" followed by any sequence of characters, followed by
	 * "glaskugel"; substrings are <b>not</b> automatically matched, so "^.*Umwelt"
	 * would only match "Grundumwelt", but not "Grundumweltschutz"; see
	 * {@link Pattern} for details.<br/>
	 * Only applied if {@value #BRANCHING_PARAMETER} is activated.
	 */
	@StepParameterObject(namePrefix = BRANCH_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> branchPatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeRegexSupport::new);

	/**
	 * Additional include / exclude ant pattern at file level. Applied to each
	 * included file again to mark it as test code if it matches one of the test
	 * patterns. Applied to files relative to the
	 * {@value #PATH_SUFFIX_PARAMETER}. Any included or excluded test code will also
	 * be reported as regular code.
	 * 
	 */
	@StepParameterObject(namePrefix = TEST_CODE_INCLUDE_EXCLUDE_PATTERN)
	private final IncludeExcludeStepParameter<IncludeExcludeAntPatternSupport> testCodePatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeAntPatternSupport::new);

	/** Interval between polls of the repository (in seconds). */
	@StepParameter(value = POLLING_INTERVAL_SECONDS_PARAMETER, optional = true)
	public int pollingIntervalSeconds = DEFAULT_POLLING_INTERVAL_SECONDS;

	/**
	 * A user-defined name for this connection, which should be unique within the
	 * system. It is used when displaying the state to a user.
	 */
	@StepParameter(CONNECTION_IDENTIFIER_PARAMETER)
	private String connectionIdentifier;

	/** Returns the pattern support for the code files. */
	public IncludeExcludeAntPatternSupport getCodePatternSupport() {
		// Every call returns the same underlying support, so the patterns added through the
		// builder are the ones read here.
		return codePatternSupport.get();
	}

	/** Returns the pattern support for the branch names. */
	public IncludeExcludeRegexSupport getBranchPatternSupport() {
		return branchPatternSupport.get();
	}

	/** Returns the pattern support for the test code. */
	public IncludeExcludeAntPatternSupport getTestCodePatternSupport() {
		return testCodePatternSupport.get();
	}

	/** See {@value #CONNECTION_IDENTIFIER_PARAMETER} */
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** See {@value #BRANCH_PATH_SUFFIX_PARAMETER} */
	public String getBranchPathSuffix() {
		return branchPathSuffix;
	}

	/** See {@value #PATH_SUFFIX_PARAMETER} */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** See {@value #START_REVISION_PARAMETER} */
	public @Nullable String getStartDateOrRevision() {
		return startDateOrRevision;
	}

	/** See {@value #END_REVISION_PARAMETER} */
	public @Nullable String getEndDateOrRevision() {
		return endDateOrRevision;
	}

	/** See {@value #MINIMAL_START_TIMESTAMP_PARAMETER} */
	public long getMinimalStartTimestamp() {
		// The default 0 is the epoch itself, so no non-negative timestamp falls below it and
		// nothing is ignored unless the parameter is set.
		return minimalStartTimestamp;
	}

	/** See {@value #POLLING_INTERVAL_SECONDS_PARAMETER} */
	public int getPollingIntervalSeconds() {
		// The field is also public, so it can be written directly without going through the
		// builder.
		return pollingIntervalSeconds;
	}

	/** See {@value #DEFAULT_BRANCH_NAME_PARAMETER} */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** See {@value #BRANCHING_PARAMETER} */
	public boolean isBranchingEnabled() {
		// Stays false unless set, because the field has no initializer and the parameter is
		// optional.
		return branchingEnabled;
	}

	/** Return a builder for instances of this class. */
	public static RepositoryConnectorBaseParameterStepBuilder builder(String connectionIdentifier, String defaultBranchName) {
		// Both arguments are checked for null only in build(), not here.
		return new RepositoryConnectorBaseParameterStepBuilder(connectionIdentifier, defaultBranchName);
	}

	/** See {@value #INTERNAL_PROJECT_ID_PARAMETER} */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** Builder for instances of {@link RepositoryConnectorBaseParameterStep}. */
	public static class RepositoryConnectorBaseParameterStepBuilder {

		/** The wrapped parameter instance. */
		private final RepositoryConnectorBaseParameterStep parameter;

		/** Constructor. */
		private RepositoryConnectorBaseParameterStepBuilder(String connectionIdentifier, String defaultBranchName) {
			// Fields without a builder method keep their initializers: path suffixes "", minimal
			// timestamp 0, polling interval 60, branching false and project id null.
			parameter = new RepositoryConnectorBaseParameterStep();
			parameter.connectionIdentifier = connectionIdentifier;
			parameter.defaultBranchName = defaultBranchName;
		}

		/**
		 * Sets the code pattern. Can only be called once, as the pattern support does
		 * not allow changing the patterns.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withCodePattern(
				IncludeExcludeAntPatternSupport codePatternSupport) {
			// Rejects a second call on the same builder instead of adding more patterns to those
			// already present.
			assertPatternsAreEmpty(parameter.codePatternSupport, "code");
			parameter.codePatternSupport.addPatterns(codePatternSupport.getIncludePatterns(),
					codePatternSupport.getExcludePatterns());
			return this;
		}

		/**
		 * Sets the test code pattern. Can only be called once, as the pattern support
		 * does not allow changing the patterns.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withTestCodePattern(
				IncludeExcludeAntPatternSupport testCodePatternSupport) {
			// Uses the same once-only rule as the code patterns, with its own slot, so code and
			// test patterns can each be set once.
			assertPatternsAreEmpty(parameter.testCodePatternSupport, "test");
			parameter.testCodePatternSupport.addPatterns(testCodePatternSupport.getIncludePatterns(),
					testCodePatternSupport.getExcludePatterns());
			return this;
		}

		/**
		 * Sets the branch pattern. Can only be called once.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(IncludeExcludeRegexSupport branchPatternSupport) {
			// Delegates to the list variant so the once-only check is kept in one place.
			return withBranchPattern(branchPatternSupport.getIncludePatterns(), branchPatternSupport.getExcludePatterns());
		}

		/**
		 * Sets the branch pattern. Can only be called once.
		 */
		public RepositoryConnectorBaseParameterStepBuilder withBranchPattern(List<String> includePatterns,
				List<String> excludePatterns) {
			assertPatternsAreEmpty(parameter.branchPatternSupport, "branch");
			parameter.branchPatternSupport.addPatterns(includePatterns, excludePatterns);
			return this;
		}

		/** Asserts that the given {@link IncludeExcludeStepParameter} is not filled. */
		private static void assertPatternsAreEmpty(IncludeExcludeStepParameter<?> includeExcludeStepParameter,
				String type) {
			// The type string only names the pattern kind in the failure message, e.g. "Can only
			// add branch patterns to the builder once."
			CCSMAssert.isTrue(includeExcludeStepParameter.isEmpty(),
					"Can only add " + type + " patterns to the builder once.");
		}

		/** Sets the start revision or date. */
		public RepositoryConnectorBaseParameterStepBuilder withStartRevision(String startDateOrRevision) {
			// Null is accepted and matches the @Nullable getter, which stands for "not set".
			parameter.startDateOrRevision = startDateOrRevision;
			return this;
		}

		/** Sets the end revision or date. */
		public RepositoryConnectorBaseParameterStepBuilder withEndRevision(String endDateOrRevision) {
			// Null is accepted here as well and means the end is not set.
			parameter.endDateOrRevision = endDateOrRevision;
			return this;
		}

		/** Sets the branching flag. */
		public RepositoryConnectorBaseParameterStepBuilder withBranchingEnabled(boolean branchingEnabled) {
			parameter.branchingEnabled = branchingEnabled;
			return this;
		}

		/** Sets the path suffix. */
		public RepositoryConnectorBaseParameterStepBuilder withPathSuffix(String pathSuffix) {
			parameter.pathSuffix = pathSuffix;
			return this;
		}

		/** Sets the branch path suffix. */
		public RepositoryConnectorBaseParameterStepBuilder withBranchPathSuffix(String branchPathSuffix) {
			parameter.branchPathSuffix = branchPathSuffix;
			return this;
		}

		/** Sets the polling interval (seconds). */
		public RepositoryConnectorBaseParameterStepBuilder withPollingIntervalSeconds(int pollingIntervalSeconds) {
			// The value is stored without a range check, so zero or negative values are passed
			// through as given.
			parameter.pollingIntervalSeconds = pollingIntervalSeconds;
			return this;
		}

		/** Build method. */
		public RepositoryConnectorBaseParameterStep build() {
			// Only the two values required by builder() are checked, because every other field
			// already has a usable default or may stay null.
			CCSMAssert.isNotNull(parameter.connectionIdentifier, "Connection identifier must be set.");
			CCSMAssert.isNotNull(parameter.defaultBranchName, "Default branch name must be set.");
			// Returns the wrapped instance itself, so builder calls made after build() still
			// change the object already returned.
			return parameter;
		}
	}
}
