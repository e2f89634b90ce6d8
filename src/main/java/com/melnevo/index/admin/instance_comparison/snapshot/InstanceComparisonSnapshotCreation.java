package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.version.Version;

/**
 * A snapshot of this instance for the instance comparison. The comparison inputs map each contributor (a kind of
 * data, e.g. "projects" or "commits") to key-value pairs that are compared with those of another instance.
 */
public class InstanceComparisonSnapshotCreation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The snapshot ID. */
	@JsonProperty("id")
	private final String id;

	/** The options. */
	@JsonProperty("options")
	private final InstanceComparisonSnapshotCreationOptions options;

	/** The name of the instance. */
	@JsonProperty("instanceName")
	private final String instanceName;

	/** The version of the instance. */
	@JsonProperty("melnevoVersion")
	private final String melnevoVersion;

	/** When the snapshot was requested. */
	@JsonProperty("createdOn")
	private final long createdOn;

	/** The status. */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** The error if the creation failed. */
	@JsonProperty("error")
	private String error;

	/** Global comparison inputs: contributor to key-value pairs. */
	@JsonProperty("globalComparisonInputs")
	private final TreeMap<String, TreeMap<String, String>> globalComparisonInputs = new TreeMap<>();

	/** Per-project comparison inputs: project to contributor to key-value pairs. */
	@JsonProperty("projectComparisonInputs")
	private final TreeMap<String, TreeMap<String, TreeMap<String, String>>> projectComparisonInputs = new TreeMap<>();

	/** The comparisons that use this snapshot. */
	@JsonProperty("associatedComparisonComputationIds")
	private final ArrayList<String> associatedComparisonComputationIds = new ArrayList<>();

	/** Constructor. */
	public InstanceComparisonSnapshotCreation(String id, InstanceComparisonSnapshotCreationOptions options,
			String instanceName, Version melnevoVersion) {
		this(id, options, instanceName, melnevoVersion.toString(), System.currentTimeMillis());
	}

	@JsonCreator
	private InstanceComparisonSnapshotCreation(@JsonProperty("id") String id,
			@JsonProperty("options") InstanceComparisonSnapshotCreationOptions options,
			@JsonProperty("instanceName") String instanceName,
			@JsonProperty("melnevoVersion") String melnevoVersion, @JsonProperty("createdOn") long createdOn) {
		this.id = id;
		this.options = options;
		this.instanceName = instanceName;
		this.melnevoVersion = melnevoVersion;
		this.createdOn = createdOn;
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** @see #options */
	public InstanceComparisonSnapshotCreationOptions getOptions() {
		return options;
	}

	/** @see #instanceName */
	public String getInstanceName() {
		return instanceName;
	}

	/** @see #melnevoVersion */
	public String getMelnevoVersion() {
		return melnevoVersion;
	}

	/** @see #createdOn */
	public long getCreatedOn() {
		return createdOn;
	}

	/** @see #status */
	public EInstanceComparisonStatus getStatus() {
		return status;
	}

	/** @see #error */
	public String getError() {
		return error;
	}

	/** Marks the snapshot as finished. */
	public void setSuccess() {
		status = EInstanceComparisonStatus.SUCCESS;
	}

	/** Marks the snapshot as failed. */
	public void setFailure(String error) {
		this.error = error;
		status = EInstanceComparisonStatus.FAILURE;
	}

	/** @see #globalComparisonInputs */
	public Map<String, TreeMap<String, String>> getGlobalComparisonInputs() {
		return globalComparisonInputs;
	}

	/** @see #projectComparisonInputs */
	public Map<String, TreeMap<String, TreeMap<String, String>>> getProjectComparisonInputs() {
		return projectComparisonInputs;
	}

	/** @see #associatedComparisonComputationIds */
	public List<String> getAssociatedComparisonComputationIds() {
		return associatedComparisonComputationIds;
	}

	/** Associates the comparison with this snapshot. */
	public void addAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.add(comparisonId);
	}

	/** Removes the association of the comparison with this snapshot. */
	public void removeAssociatedComparisonComputationId(String comparisonId) {
		associatedComparisonComputationIds.remove(comparisonId);
	}
}
