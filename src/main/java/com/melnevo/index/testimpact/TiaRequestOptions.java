package com.melnevo.index.testimpact;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/** The options of a request for the tests impacted by the changes between a baseline and an end commit. */
public class TiaRequestOptions {

	/** The baseline commit. */
	@QueryParam("baseline")
	@Parameter(description = "The baseline commit: changes after it are considered. A timestamp (in milliseconds since 1970) or HEAD, optionally prefixed by the name of the branch, followed by a colon.")
	private UnresolvedCommitDescriptor baselineCommit;

	/** The end commit; <code>null</code> for the head of the default branch. */
	@QueryParam("end")
	@Parameter(description = "The end commit: changes up to it are considered. Defaults to the head of the default branch.")
	private UnresolvedCommitDescriptor endCommit;

	/** The partitions to consider; empty for all. */
	@QueryParam("partitions")
	@Parameter(description = "The partitions of the tests to consider. All partitions if none is given.")
	private Set<String> partitions = new HashSet<>();

	/** The strategy for ordering the tests. */
	@QueryParam("prioritization-strategy")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	@Parameter(description = "The strategy for ordering the tests.")
	private ETestPrioritizationStrategy prioritizationStrategy = ETestPrioritizationStrategy.ADDITIONAL_COVERAGE_PER_TIME;

	/** Whether tests that cover no changes are returned as well. */
	@QueryParam("include-non-impacted")
	@Parameter(description = "Whether tests that cover no changes are returned as well.")
	private boolean includeNonImpactedTests;

	/** Whether added or modified tests are returned. */
	@QueryParam("include-added-tests")
	@Parameter(description = "Whether added or modified tests are returned.")
	private boolean includeAddedTests;

	/** Whether tests that failed or were skipped in their previous execution are returned. */
	@QueryParam("include-failed-and-skipped")
	@Parameter(description = "Whether tests that failed or were skipped in their previous execution are returned.")
	private boolean includeFailedAndSkippedTests;

	/** Whether the request fails unless the end commit has been processed. */
	@QueryParam("ensure-processed")
	@Parameter(description = "Whether the request fails with 412 unless the end commit has been processed.")
	private boolean ensureProcessed;

	/** Constructor for the query parameters. */
	public TiaRequestOptions() {
		// filled by JAX-RS
	}

	/** Constructor. */
	public TiaRequestOptions(UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit,
			Set<String> partitions, ETestPrioritizationStrategy prioritizationStrategy, boolean includeNonImpactedTests,
			boolean includeAddedTests, boolean includeFailedAndSkippedTests, boolean ensureProcessed) {
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		this.partitions = new HashSet<>(partitions);
		this.prioritizationStrategy = prioritizationStrategy;
		this.includeNonImpactedTests = includeNonImpactedTests;
		this.includeAddedTests = includeAddedTests;
		this.includeFailedAndSkippedTests = includeFailedAndSkippedTests;
		this.ensureProcessed = ensureProcessed;
	}

	/** @see #baselineCommit */
	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	/** @see #endCommit */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** @see #partitions */
	public Set<String> getPartitions() {
		return partitions;
	}

	/** @see #prioritizationStrategy */
	public ETestPrioritizationStrategy getPrioritizationStrategy() {
		return prioritizationStrategy;
	}

	/** @see #includeNonImpactedTests */
	public boolean isIncludeNonImpactedTests() {
		return includeNonImpactedTests;
	}

	/** @see #includeAddedTests */
	public boolean isIncludeAddedTests() {
		return includeAddedTests;
	}

	/** @see #includeFailedAndSkippedTests */
	public boolean isIncludeFailedAndSkippedTests() {
		return includeFailedAndSkippedTests;
	}

	/** @see #ensureProcessed */
	public boolean isEnsureProcessed() {
		return ensureProcessed;
	}
}
