package org.solmerio.engine.index.tests;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The result of a test execution in a partition. */
public class PartitionAndTestExecutionResult implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The partition the execution was uploaded to. */
	@JsonProperty("partition")
	private final String partition;

	/** The result of the execution. */
	@JsonProperty("result")
	private final ETestExecutionResult result;

	/** Constructor. */
	@JsonCreator
	public PartitionAndTestExecutionResult(@JsonProperty("partition") String partition,
			@JsonProperty("result") ETestExecutionResult result) {
		this.partition = partition;
		this.result = result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof PartitionAndTestExecutionResult that && Objects.equals(partition, that.partition)
				&& result == that.result;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(partition, result);
	}
}
