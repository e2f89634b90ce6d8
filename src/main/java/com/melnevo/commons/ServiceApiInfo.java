package com.melnevo.commons;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.version.Version;

/**
 * Information about the service API: the current and the minimal supported API version, and how
 * to contact the administrator.
 */
public class ServiceApiInfo {

	/** The current API version: a {@link Version}, or the plain number of the legacy API. */
	@JsonProperty("apiVersion")
	private final Object apiVersion;

	/** The oldest API version still served, in the same form as {@link #apiVersion}. */
	@JsonProperty("minApiVersion")
	private final Object minApiVersion;

	/** URL to contact the administrator, if configured. */
	@JsonProperty("adminContactUrl")
	private final @Nullable String adminContactUrl;

	/** Constructor. */
	public ServiceApiInfo(Version apiVersion, Version minApiVersion, @Nullable String adminContactUrl) {
		this.apiVersion = apiVersion;
		this.minApiVersion = minApiVersion;
		this.adminContactUrl = adminContactUrl;
	}

	/** Constructor for the legacy API, which counts versions by single numbers. */
	public ServiceApiInfo(int apiVersion, int minApiVersion, @Nullable String adminContactUrl) {
		this.apiVersion = apiVersion;
		this.minApiVersion = minApiVersion;
		this.adminContactUrl = adminContactUrl;
	}
}
