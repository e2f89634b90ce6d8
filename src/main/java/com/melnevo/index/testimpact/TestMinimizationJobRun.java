package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.utils.AsyncServiceJobRun;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A run of a test minimization job. Changes are made on copies. */
@IndexValueClass
public class TestMinimizationJobRun extends AsyncServiceJobRun {

	private static final long serialVersionUID = 1L;

	/** The share of the test coverage that the minimized test suite retains. */
	@JsonProperty("retainedCoverage")
	private double retainedCoverage = 0;

	/** Constructor for a new scheduled job. */
	public TestMinimizationJobRun(String username, long startTimestamp, String description) {
		super(username, startTimestamp, description);
	}

	/** Copy constructor. */
	private TestMinimizationJobRun(TestMinimizationJobRun other) {
		super(other);
		this.retainedCoverage = other.retainedCoverage;
	}

	/** Returns a copy with the given status. */
	public TestMinimizationJobRun withJobStatus(EJobStatus status) {
		TestMinimizationJobRun copy = new TestMinimizationJobRun(this);
		copy.status = status;
		return copy;
	}

	/** Returns a copy with the given progress stack. */
	public TestMinimizationJobRun withProgressStack(List<ProcessProgress> progressStack) {
		TestMinimizationJobRun copy = new TestMinimizationJobRun(this);
		copy.progressStack = new ArrayList<>(progressStack);
		return copy;
	}

	/** Returns a copy with the given description. */
	public TestMinimizationJobRun withDescription(String description) {
		TestMinimizationJobRun copy = new TestMinimizationJobRun(this);
		copy.description = description;
		return copy;
	}

	/** Returns a copy with the given retained coverage. */
	public TestMinimizationJobRun withRetainedCoverage(double retainedCoverage) {
		TestMinimizationJobRun copy = new TestMinimizationJobRun(this);
		copy.retainedCoverage = retainedCoverage;
		return copy;
	}
}
