package com.melnevo.index.testimpact;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * The options of a request for a minimized test suite: the tests (by list or query) are clustered and the clusters
 * that cover the most changed methods within the time budget are chosen. Stored with the jobs that compute them.
 */
public class TestMinimizationRequestOptions implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The baseline commit. */
	@QueryParam("baseline")
	@Parameter(description = "The baseline commit: changes after it are considered.")
	private UnresolvedCommitDescriptor baselineCommit;

	/** The end commit; <code>null</code> for the head of the default branch. */
	@QueryParam("end")
	@Parameter(description = "The end commit: changes up to it are considered. Defaults to the head of the default branch.")
	private UnresolvedCommitDescriptor endCommit;

	/** The partitions to consider; empty for all. */
	@QueryParam("partitions")
	@Parameter(description = "The partitions of the tests to consider. All partitions if none is given.")
	private Set<String> partitions = new HashSet<>();

	/** The test query selecting the tests, used if no tests are given. */
	@QueryParam("query")
	@Parameter(description = "The test query selecting the tests to minimize, used if no list of tests is given.")
	private String query;

	/** The regex whose first match in a test's path is its cluster id. */
	@QueryParam("clustering-regex")
	@DefaultValue(".*")
	@Parameter(description = "The regex whose first match in the uniform path of a test is the id of its cluster. Tests without a match form clusters of their own.")
	private String clusteringRegex = ".*";

	/** The time budget of the minimized test suite in milliseconds. */
	@QueryParam("max-exec-time")
	@DefaultValue("9223372036854775807")
	@Parameter(description = "The maximal runtime of the minimized test suite in milliseconds.")
	private long maxTestSuiteRuntime = Long.MAX_VALUE;

	/** Whether the request fails unless the end commit has been processed. */
	@QueryParam("ensure-processed")
	@Parameter(description = "Whether the request fails with 412 unless the end commit has been processed.")
	private boolean ensureProcessed;

	/** The uniform paths of the tests to minimize; <code>null</code> or empty to use the query. */
	private HashSet<String> tests;

	/** @see #tests */
	public Set<String> getTests() {
		return tests;
	}

	/** @see #tests */
	public void setTests(Set<String> tests) {
		this.tests = tests == null ? null : new HashSet<>(tests);
	}

	/** @see #query */
	public String getQuery() {
		return query;
	}

	/** @see #clusteringRegex */
	public String getClusteringRegex() {
		return clusteringRegex;
	}

	/** @see #maxTestSuiteRuntime */
	public long getMaxTestSuiteRuntime() {
		return maxTestSuiteRuntime;
	}

	/**
	 * Returns the options for the test impact analysis behind the minimization: all tests are ordered by the changed
	 * methods they cover additionally per time.
	 */
	public TiaRequestOptions toTiaRequestOptions() {
		return new TiaRequestOptions(baselineCommit, endCommit, partitions,
				ETestPrioritizationStrategy.ADDITIONAL_COVERAGE_PER_TIME, false, false, false, ensureProcessed);
	}
}
