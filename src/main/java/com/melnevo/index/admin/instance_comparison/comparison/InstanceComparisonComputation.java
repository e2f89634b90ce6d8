package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;

/** A comparison of a local and a remote snapshot, with its results once computed. */
public class InstanceComparisonComputation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The comparison ID. */
	@JsonProperty("id")
	private final String id;

	/** The options. */
	@JsonProperty("options")
	private final InstanceComparisonComputationOptions options;

	/** When the comparison was requested. */
	@JsonProperty("createdOn")
	private final long createdOn = System.currentTimeMillis();

	/** The status. */
	@JsonProperty("status")
	private EInstanceComparisonStatus status = EInstanceComparisonStatus.IN_PROGRESS;

	/** The error if the computation failed. */
	@JsonProperty("error")
	private String error;

	/** The name of the remote instance. */
	@JsonProperty("remoteInstanceName")
	private String remoteInstanceName;

	/** The version of the remote instance. */
	@JsonProperty("remoteInstanceMelnevoVersion")
	private String remoteInstanceMelnevoVersion;

	/** The compared projects. */
	@JsonProperty("processedProjects")
	private final ArrayList<String> processedProjects = new ArrayList<>();

	/** The results of the global contributors. */
	@JsonProperty("globalResults")
	private final ArrayList<InstanceComparisonResultBase> globalResults = new ArrayList<>();

	/** The results of the project contributors, by project. */
	@JsonProperty("projectResultsByProject")
	private final ListMap<String, ProjectComparisonResult> projectResultsByProject = new ListMap<>();

	/** Constructor. */
	public InstanceComparisonComputation(String id, InstanceComparisonComputationOptions options) {
		this.id = id;
		this.options = options;
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** @see #options */
	public InstanceComparisonComputationOptions getOptions() {
		return options;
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

	/** @see #remoteInstanceName */
	public String getRemoteInstanceName() {
		return remoteInstanceName;
	}

	/** @see #remoteInstanceMelnevoVersion */
	public String getRemoteInstanceMelnevoVersion() {
		return remoteInstanceMelnevoVersion;
	}

	/** Sets name and version of the remote instance. */
	public void setRemoteInstance(String name, String melnevoVersion) {
		remoteInstanceName = name;
		remoteInstanceMelnevoVersion = melnevoVersion;
	}

	/** @see #processedProjects */
	public List<String> getProcessedProjects() {
		return processedProjects;
	}

	/** @see #globalResults */
	public List<InstanceComparisonResultBase> getGlobalResults() {
		return globalResults;
	}

	/** @see #projectResultsByProject */
	public ListMap<String, ProjectComparisonResult> getProjectResultsByProject() {
		return projectResultsByProject;
	}

	/** Marks the computation as finished. */
	public void setSuccess() {
		status = EInstanceComparisonStatus.SUCCESS;
	}

	/** Marks the computation as failed. */
	public void setFailure(String error) {
		this.error = error;
		status = EInstanceComparisonStatus.FAILURE;
	}
}
