package org.solmerio.engine.index.repository.coarse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Configures the granularity of commits to store in the index for each branch and time.
 * 
 * The logic works as follows:
 * <ol>
 * <li>Select the first BranchCommitGranularityConfiguration whose regular expression
 * {@link BranchCommitGranularityConfiguration#branchNamePattern} matches a particular
 * branch. This implies that at least one BranchCommitGranularityConfiguration must be
 * specified to cover all branches.</li>
 * <li>For a list of {@link #ageBoundaries} this establishes a list of regions, e.g.
 * for boundaries "2024", "2023", "2022" the regions are:
 * <ol>
 * <li>{@code >2024}</li>
 * <li>{@code 2023..2024}</li>
 * <li>{@code 2022..2023}</li>
 * <li>{@code <2022}</li>
 * </ol>
 * Each region has a particular
 * {@link BranchCommitGranularityConfiguration#periodicitySeconds} to be used for the
 * given branch / at the given time. This implies that the number of
 * {@link BranchCommitGranularityConfiguration#periodicitySeconds} of a
 * BranchCommitGranularityConfiguration must be equal to one more than the number of
 * ageBoundaries. Each periodicity value indicates how much time must be between two
 * commits in a sequence of commits to both be considered. For example, a value of 2 for
 * a certain region indicates that there must be at least two seconds between any
 * commonly stored commits in that region.</li>
 * </ol>
 */
@ExportToTypeScript
public class CommitGranularityConfiguration implements Serializable {

	/**
	 * Configuration of one branch in
	 * {@link CommitGranularityConfiguration#branchConfigurations}.
	 */
	@ExportToTypeScript
	public static class BranchCommitGranularityConfiguration implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Regular expression for matching branch names. */
		@JsonProperty(value = "branchNamePattern")
		private final String branchNamePattern;

		/**
		 * Transient field to avoid recompiling the regex.
		 */
		private transient Pattern compiledBranchNamePattern;

		/** Periodicity values in seconds, one per time region, for this branch. */
		@JsonProperty(value = "periodicitySeconds")
		@VisibleForTesting
		List<Integer> periodicitySeconds = new ArrayList<>();

		/** Constructor. */
		@JsonCreator
		public BranchCommitGranularityConfiguration(
				@JsonProperty(value = "branchNamePattern") String branchNamePattern) {
			this.branchNamePattern = branchNamePattern;
		}

		/**
		 * Returns <code>true</code> iff {@link #branchNamePattern} matches the given
		 * branch name. By matching data is understood as match in the regex sense, meaning
		 * that matching the whole {@link CharSequence} is applied.
		 */
		public boolean includesBranch(String branchName) {
			// The compiled pattern is transient, so after deserialization it is null and gets
			// compiled again on first use. An invalid regex throws PatternSyntaxException here
			// unless checkConsistency rejected it earlier.
			if (compiledBranchNamePattern == null) {
				compiledBranchNamePattern = Pattern.compile(branchNamePattern);
			}
			return compiledBranchNamePattern.matcher(branchName).matches();
		}

		/**
		 * Returns {@link #periodicitySeconds} for the given index.
		 * 
		 * @param index
		 *            for ranges, 0 is leftmost in {@link #periodicitySeconds} list, 1 is
		 *            the next etc.
		 */
		public int getPeriodicitySeconds(int index) {
			return periodicitySeconds.get(index);
		}

		/** Returns <code>true</code> iff this branch configuration stores all commits. */
		public boolean isAllCommits() {
			// An empty periodicity list counts as all commits. NO_COMMITS (-1) or any positive
			// value does not.
			return periodicitySeconds.stream().allMatch(periodicity -> periodicity == ALL_COMMITS);
		}

		@Override
		public int hashCode() {
			// Uses the raw pattern text, so equivalent regexes written differently are unequal.
			// The compiled pattern is left out.
			return Objects.hash(branchNamePattern, periodicitySeconds);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof BranchCommitGranularityConfiguration)) {
				return false;
			}

			BranchCommitGranularityConfiguration other = (BranchCommitGranularityConfiguration) obj;
			return Objects.equals(branchNamePattern, other.branchNamePattern)
					&& Objects.equals(periodicitySeconds, other.periodicitySeconds);
		}

		/** Sets {@link #periodicitySeconds}. */
		public void setPeriodicitySeconds(List<Integer> periodicitySeconds) {
			// Stores the caller's list itself, so later changes to that list show through here.
			this.periodicitySeconds = periodicitySeconds;
		}

	}

	/** SVUID */
	private static final long serialVersionUID = 1L;

	/** Indicates to store all commits. */
	public static final int ALL_COMMITS = 0;

	/** Indicates to store no commits. */
	public static final int NO_COMMITS = -1;

	/**
	 * Start dates of time regions.
	 * <p>
	 * The date strings are parsed using {@link ConnectorUtils#parseDate(String)}, e.g. a
	 * fixed date such as {@code 2023-01-01}.
	 * <p>
	 * The boundaries do not need to be sorted for deserialization, but
	 * {@link #checkConsistency()} requires them to be sorted descending. Each date
	 * optionally may be prefixed by a "<" or ">".
	 * <p>
	 * For n boundaries, there are n+1 periods, also called time regions.
	 */
	@JsonProperty(value = "ageBoundaries")
	@VisibleForTesting
	List<String> ageBoundaries = new ArrayList<>();

	/**
	 * When parsed, {@link #ageBoundaries} will become this list of timestamps for easier
	 * access. Note: each {@link BranchCommitGranularityConfiguration} must have one more
	 * periodicity value than this list has entries.
	 */
	@JsonIgnore
	private List<Long> ageBoundariesAsTimestamp;

	/** Branch configurations for associating branch patterns with ranges. */
	@JsonProperty(value = "branchConfigurations")
	@VisibleForTesting
	final List<BranchCommitGranularityConfiguration> branchConfigurations = new ArrayList<>();

	/**
	 * Checks whether the configuration is consistent.
	 * 
	 * @throws ProjectConfigurationException
	 *             if the configuration is not consistent
	 */
	public void checkConsistency() throws ProjectConfigurationException {
		if (branchConfigurations.isEmpty()) {
			throw new ProjectConfigurationException(
					"No branch configurations provided for commit granularity configuration!");
		}
		// Lookup takes the first matching configuration, so a final literal ".*" makes every
		// branch find one. The check compares the text exactly, so an equivalent regex such as
		// "(.*)" is rejected.
		if (!CollectionUtils.getLast(branchConfigurations).branchNamePattern.equals(".*")) {
			throw new ProjectConfigurationException(
					"The last branch configuration for commit granularity configuration must match all branches, i.e. be '.*'!");
		}

		ensureAgeBoundariesAsTimestamp();

		// Boundaries must be strictly descending, so two equal dates are rejected too. Parsing
		// runs first so that dates are compared rather than strings.
		for (int i = 1; i < ageBoundariesAsTimestamp.size(); i++) {
			if (ageBoundariesAsTimestamp.get(i - 1) <= ageBoundariesAsTimestamp.get(i)) {
				throw new ProjectConfigurationException(
						"Age boundaries in commit granularity configuration must be sorted descending!");
			}
		}

		for (BranchCommitGranularityConfiguration branchConfiguration : branchConfigurations) {
			try {
				// Compiled only to validate. The result is dropped, and includesBranch compiles
				// its own copy lazily.
				Pattern.compile(branchConfiguration.branchNamePattern);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException("Pattern '" + branchConfiguration.branchNamePattern
						+ "' in commit granularity configuration is not a valid regular expression: " + e.getMessage(),
						e);
			}

			// For n boundaries there are n+1 regions, so three boundaries need four periodicity
			// values. Otherwise getPeriodicitySeconds could run past the end of the list.
			if (branchConfiguration.periodicitySeconds.size() != ageBoundaries.size() + 1) {
				throw new ProjectConfigurationException(
						"Periodicity values in branch configuration must be one more than age boundaries!");
			}
		}
	}

	/** If needed, create timestamp representation. */
	public void ensureAgeBoundariesAsTimestamp() throws ProjectConfigurationException {
		// The timestamps are computed once. A later setAgeBoundaries call clears them, so they
		// are computed again from the new boundaries.
		if (ageBoundariesAsTimestamp != null) {
			return;
		}

		List<Long> timestamps = new ArrayList<>();
		for (String ageBoundary : ageBoundaries) {
			// Stored as epoch milliseconds. An unparsable date throws instead of being skipped, so
			// the timestamps stay aligned with ageBoundaries.
			timestamps.add(ConnectorUtils.parseDate(ageBoundary)
					.orElseThrow(() -> new ProjectConfigurationException("Could not parse '" + ageBoundary + "' as date!"))
					.toInstant().toEpochMilli());
		}
		ageBoundariesAsTimestamp = timestamps;
	}

	/**
	 * Returns the first {@link BranchCommitGranularityConfiguration} in
	 * {@link #branchConfigurations} whose {@link Pattern} matches the given branch name.
	 */
	public Optional<BranchCommitGranularityConfiguration> getBranchGranularityConfiguration(String branchName) {
		for (BranchCommitGranularityConfiguration branchConfiguration : branchConfigurations) {
			if (branchConfiguration.includesBranch(branchName)) {
				return Optional.of(branchConfiguration);
			}
		}
		return Optional.empty();
	}

	/**
	 * Determines the periodicity index for a given timestamp.
	 * 
	 * @see BranchCommitGranularityConfiguration#getPeriodicitySeconds(int)
	 */
	public int determinePeriodicityIndex(long timestamp) {
		try {
			ensureAgeBoundariesAsTimestamp();
		} catch (ProjectConfigurationException e) {
			// This method declares no checked exception, so a boundary that fails to parse
			// surfaces here as an error. checkConsistency reports the same failure as a
			// ProjectConfigurationException.
			throw new AssertionError(e);
		}

		// Walks from the oldest boundary towards the newest and returns on the first boundary the
		// timestamp lies before. This relies on the descending order that checkConsistency
		// enforces. Boundaries are epoch milliseconds, so the timestamp must be in milliseconds
		// too. With boundaries 2024, 2023, 2022, a timestamp in mid-2022 fails the 2022 test and
		// passes the 2023 test, giving index 2, the 2022..2023 region. A timestamp equal to a
		// boundary falls into the newer region.
		for (int i = ageBoundariesAsTimestamp.size() - 1; i >= 0; i--) {
			if (timestamp < ageBoundariesAsTimestamp.get(i)) {
				return i + 1;
			}
		}
		// Reached for timestamps at or after the newest boundary, and for every timestamp when
		// there are no boundaries.
		return 0;
	}

	/**
	 * @return True iff the configuration tells to store all commits across all branches.
	 */
	public boolean isAllCommits() {
		// Also true when there are no branch configurations at all.
		return branchConfigurations.stream().allMatch(BranchCommitGranularityConfiguration::isAllCommits);
	}

	@Override
	public int hashCode() {
		// Hash the normalized boundaries, consistent with equals
		return Objects.hash(ageBoundaries == null ? null : normalizeAgeBoundaries(ageBoundaries),
				branchConfigurations);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitGranularityConfiguration)) {
			return false;
		}

		CommitGranularityConfiguration other = (CommitGranularityConfiguration) obj;
		// Boundaries compare after a leading "<" or ">" is dropped, so "<2023-01-01" equals
		// "2023-01-01". Their order still matters.
		return Objects.equals(normalizeAgeBoundaries(ageBoundaries), normalizeAgeBoundaries(other.ageBoundaries))
				&& Objects.equals(branchConfigurations, other.branchConfigurations);
	}

	/** Removes an optional leading "<" or ">" prefix from each boundary. */
	private static List<String> normalizeAgeBoundaries(List<String> ageBoundaries) {
		// Strips one prefix character and the whitespace after it, so "> 2023-01-01" becomes
		// "2023-01-01".
		return CollectionUtils.map(ageBoundaries, s -> s.replaceFirst("^[<>]\\s*", ""));
	}

	/** Sets {@link #ageBoundaries}. */
	public void setAgeBoundaries(List<String> newBoundaries) {
		this.ageBoundaries = newBoundaries;
		this.ageBoundariesAsTimestamp = null;
	}

	/** Adds an entry to {@link #branchConfigurations}. */
	public void addBranchConfiguration(BranchCommitGranularityConfiguration branchConfiguration) {
		this.branchConfigurations.add(branchConfiguration);
	}

}
