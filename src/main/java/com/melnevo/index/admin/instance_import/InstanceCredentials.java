package com.melnevo.index.admin.instance_import;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.service.shared.client.ServerDetails;

/** URL and credentials (user name and access token) of another instance. */
public class InstanceCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The URL of the instance. */
	@JsonProperty("melnevoUrl")
	private final String melnevoUrl;

	/** The user name. */
	@JsonProperty("username")
	private final String username;

	/** The access token, never serialized to JSON. */
	@JsonIgnore
	private final String accessToken;

	/** Constructor. */
	public InstanceCredentials(String melnevoUrl, String username, String accessToken) {
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.accessToken = accessToken;
	}

	/** Returns the URL of the instance. */
	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the details for service calls to the instance. */
	public ServerDetails toServerDetails() {
		return new ServerDetails(melnevoUrl, username, accessToken);
	}
}
