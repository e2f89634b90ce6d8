package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Configuration of the branches of a project: for each branch name pattern the date from which on
 * commits are analyzed. The first configuration whose pattern matches a branch applies to it.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class ProjectBranchingConfiguration implements Serializable {

	/** ID for serialization. */
	private static final long serialVersionUID = 1L;

	/** The branch configurations in the order they are matched. */
	@JsonProperty("branchConfigurations")
	private final List<BranchConfiguration> branchConfigurations = new ArrayList<>();

	/** Adds a branch configuration at the end. */
	public void addBranchConfiguration(BranchConfiguration branchConfiguration) {
		branchConfigurations.add(branchConfiguration);
	}

	/** Returns the first branch configuration whose pattern matches the given branch name. */
	public Optional<BranchConfiguration> getBranchConfiguration(String branchName) {
		return branchConfigurations.stream().filter(configuration -> configuration.matches(branchName)).findFirst();
	}

	/**
	 * Checks that there is at least one branch configuration, that the last one matches all
	 * branches ('.*'), and that all patterns and start dates are valid.
	 */
	public void checkConsistency() throws ProjectConfigurationException {
		if (branchConfigurations.isEmpty()) {
			throw new ProjectConfigurationException("No branch configurations provided for branching configuration!");
		}
		if (!CollectionUtils.getLast(branchConfigurations).branchNamePattern.equals(".*")) {
			throw new ProjectConfigurationException(
					"The last branch configuration must match all branches, i.e. be '.*'!");
		}
		for (BranchConfiguration branchConfiguration : branchConfigurations) {
			try {
				Pattern.compile(branchConfiguration.branchNamePattern);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException("Pattern '" + branchConfiguration.branchNamePattern
						+ "' in branching configuration is not a valid regular expression: " + e.getMessage(), e);
			}
			branchConfiguration.parseStartTimestamp();
		}
	}

	/** Converts the start dates of all branch configurations into timestamps and stores them. */
	public void storeStartDatesAsTimestamp() throws ProjectConfigurationException {
		for (BranchConfiguration branchConfiguration : branchConfigurations) {
			branchConfiguration.startTimestamp = branchConfiguration.parseStartTimestamp();
		}
	}

	/** Two configurations are equal if they have the same patterns and start dates in order. */
	@Override
	public boolean equals(Object other) {
		return other instanceof ProjectBranchingConfiguration configuration
				&& branchConfigurations.equals(configuration.branchConfigurations);
	}

	@Override
	public int hashCode() {
		return branchConfigurations.hashCode();
	}

	/** The start date for the branches matching a pattern. */
	public static class BranchConfiguration implements Serializable {

		/** ID for serialization. */
		private static final long serialVersionUID = 1L;

		/** Regular expression for the branch names. */
		@JsonProperty("branchNamePattern")
		private final String branchNamePattern;

		/**
		 * The date from which on commits are analyzed: an ISO date or a relative date such as "3
		 * months" (see {@link ConnectorUtils#parseDate(String)}).
		 */
		@JsonProperty("startDate")
		private final String startDate;

		/** The start date as timestamp, once stored. */
		@JsonIgnore
		private @Nullable Long startTimestamp;

		/** The compiled pattern, created lazily. */
		@JsonIgnore
		private transient @Nullable Pattern pattern;

		/** Constructor. */
		@JsonCreator
		public BranchConfiguration(@JsonProperty("branchNamePattern") String branchNamePattern,
				@JsonProperty("startDate") String startDate) {
			this.branchNamePattern = branchNamePattern;
			this.startDate = startDate;
		}

		/** Returns the stored start timestamp, or 0 if it has not been stored. */
		public long getStartTimestamp() {
			if (startTimestamp == null) {
				return 0;
			}
			return startTimestamp;
		}

		/** Returns whether the pattern matches the given branch name. */
		private boolean matches(String branchName) {
			if (pattern == null) {
				pattern = Pattern.compile(branchNamePattern);
			}
			return pattern.matcher(branchName).matches();
		}

		/** Parses the start date into a timestamp. */
		private long parseStartTimestamp() throws ProjectConfigurationException {
			return ConnectorUtils.parseDate(startDate)
					.orElseThrow(() -> new ProjectConfigurationException("Could not parse '" + startDate
							+ "' as start date for branches matching '" + branchNamePattern + "'!"))
					.toInstant().toEpochMilli();
		}

		/** Compares pattern and start date, not the stored timestamp. */
		@Override
		public boolean equals(Object other) {
			return other instanceof BranchConfiguration configuration
					&& branchNamePattern.equals(configuration.branchNamePattern)
					&& Objects.equals(startDate, configuration.startDate);
		}

		@Override
		public int hashCode() {
			return Objects.hash(branchNamePattern, startDate);
		}
	}
}
