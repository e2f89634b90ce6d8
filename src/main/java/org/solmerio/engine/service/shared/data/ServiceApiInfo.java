package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The versions of the legacy service API: the current one and the oldest one
 * still supported, and where to contact the administrator.
 */
public class ServiceApiInfo implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The current API version. */
	@JsonProperty("apiVersion")
	private final int apiVersion;

	/** The oldest API version still supported. */
	@JsonProperty("minApiVersion")
	private final int minApiVersion;

	/** The URL to contact the administrator (may be null). */
	@JsonProperty("adminContactUrl")
	private final String adminContactUrl;

	/** Constructor. */
	@JsonCreator
	public ServiceApiInfo(@JsonProperty("apiVersion") int apiVersion, @JsonProperty("minApiVersion") int minApiVersion,
			@JsonProperty("adminContactUrl") String adminContactUrl) {
		this.apiVersion = apiVersion;
		this.minApiVersion = minApiVersion;
		this.adminContactUrl = adminContactUrl;
	}
}
