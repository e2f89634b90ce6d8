package com.melnevo.service.testimpact.prioritization;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.MethodId;

/**
 * A test (or execution unit) of a partition that is to be prioritized. Tests are equal if their partition and
 * uniform path are, whatever the reason of their selection.
 */
public class PrioritizableTest extends PrioritizableTestBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the test. */
	@JsonProperty("uniformPath")
	private final UniformPath uniformPath;

	/** The partition of the test. */
	@JsonProperty("partition")
	private final String partition;

	/** The reasons of the selection. */
	@JsonProperty("selectionReasons")
	private final EnumSet<ETestSelectionReason> selectionReasons;

	/** The duration of the test in milliseconds, <code>null</code> if unknown. */
	@JsonProperty("durationInMs")
	private Long durationInMs;

	/** The changed methods the test is known to cover from its impact. */
	@JsonIgnore
	private final HashSet<MethodId> changedMethods;

	/** The methods the test covers, as loaded. */
	@JsonIgnore
	private HashSet<MethodId> coveredMethods = new HashSet<>();

	/** Constructor for a test that covers no known methods. */
	public PrioritizableTest(UniformPath uniformPath, ETestSelectionReason selectionReason, String partition) {
		this(uniformPath, selectionReason, partition, new HashSet<>());
	}

	/** Constructor for a test known to cover the given changed methods. */
	public PrioritizableTest(UniformPath uniformPath, ETestSelectionReason selectionReason, String partition,
			Set<MethodId> changedMethods) {
		this.uniformPath = uniformPath;
		this.partition = partition;
		this.selectionReasons = EnumSet.of(selectionReason);
		this.changedMethods = new HashSet<>(changedMethods);
	}

	/** Creates a test selected because it was added or modified. */
	public static PrioritizableTest createForAddedOrModifiedTest(String partition, UniformPath uniformPath) {
		return new PrioritizableTest(uniformPath, ETestSelectionReason.ADDED_OR_MODIFIED_TEST, partition);
	}

	/** @see #uniformPath */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path as string. */
	@JsonIgnore
	public String getUniformPathString() {
		return uniformPath.toString();
	}

	/** Returns the type of the uniform path (test execution or execution unit). */
	@JsonIgnore
	public UniformPath.EType getUniformPathType() {
		return uniformPath.getType();
	}

	/** @see #partition */
	public String getPartition() {
		return partition;
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		return selectionReasons;
	}

	@Override
	public long getDurationInMs(long defaultDuration) {
		if (durationInMs == null) {
			return defaultDuration;
		}
		return durationInMs;
	}

	/** @see #durationInMs */
	public void setDurationInMs(long durationInMs) {
		this.durationInMs = durationInMs;
	}

	@Override
	@JsonIgnore
	public Set<MethodId> getCoveredMethods() {
		return coveredMethods;
	}

	/** @see #changedMethods */
	@JsonIgnore
	public Set<MethodId> getChangedMethods() {
		return changedMethods;
	}

	/** @see #coveredMethods */
	public void setCoveredMethods(Set<MethodId> coveredMethods) {
		this.coveredMethods = new HashSet<>(coveredMethods);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof PrioritizableTest that && Objects.equals(partition, that.partition)
				&& Objects.equals(uniformPath, that.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(partition, uniformPath);
	}
}
