package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serializable;

/** Which snapshots a comparison compares, and how to reach the remote instance. */
public class InstanceComparisonComputationOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The remote instance. */
	@JsonProperty("remoteInstanceCredentials")
	private final InstanceCredentials remoteInstanceCredentials;

	/** The ID of the local snapshot. */
	@JsonProperty("localSnapshotId")
	private final String localSnapshotId;

	/** The ID (or an unambiguous prefix) of the remote snapshot. */
	@JsonProperty("remoteSnapshotId")
	private final String remoteSnapshotId;

	/** The user who requested the comparison. */
	@JsonProperty("username")
	private final String username;

	/** Constructor. */
	public InstanceComparisonComputationOptions(InstanceCredentials remoteInstanceCredentials, String localSnapshotId,
			String remoteSnapshotId, String username) {
		this.remoteInstanceCredentials = remoteInstanceCredentials;
		this.localSnapshotId = localSnapshotId;
		this.remoteSnapshotId = remoteSnapshotId;
		this.username = username;
	}

	/** @see #remoteInstanceCredentials */
	public InstanceCredentials getRemoteInstanceCredentials() {
		return remoteInstanceCredentials;
	}

	/** @see #localSnapshotId */
	public String getLocalSnapshotId() {
		return localSnapshotId;
	}

	/** @see #remoteSnapshotId */
	public String getRemoteSnapshotId() {
		return remoteSnapshotId;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}
}
