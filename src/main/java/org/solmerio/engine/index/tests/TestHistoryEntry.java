package org.solmerio.engine.index.tests;

import java.io.Serializable;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The latest execution of a test case: where and when it ran, and its result. */
public class TestHistoryEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the test execution. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The partition of the execution. */
	@JsonProperty("partition")
	private final String partition;

	/** The result of the execution. */
	@JsonProperty("result")
	private final ETestExecutionResult result;

	/** The duration of the execution in milliseconds. */
	@JsonProperty("durationMillis")
	private final double durationMillis;

	/** The time of the upload of the execution. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public TestHistoryEntry(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("partition") String partition, @JsonProperty("result") ETestExecutionResult result,
			@JsonProperty("durationMillis") double durationMillis, @JsonProperty("timestamp") long timestamp) {
		this.uniformPath = uniformPath;
		this.partition = partition;
		this.result = result;
		this.durationMillis = durationMillis;
		this.timestamp = timestamp;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #partition */
	public String getPartition() {
		return partition;
	}

	/** @see #result */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** @see #durationMillis */
	public double getDurationMillis() {
		return durationMillis;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}
}
