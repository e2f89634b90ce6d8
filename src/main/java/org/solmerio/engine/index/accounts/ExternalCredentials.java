package org.solmerio.engine.index.accounts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Credentials for an external tool (e.g. a repository server or an issue tracker): the URL of the server and the
 * username and password used to access it, stored under a unique name.
 */
@ExportToTypeScript
public class ExternalCredentials implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The unique name of the credentials. */
	@JsonProperty("credentialsName")
	public final String credentialsName;

	/** The URI of the external server. */
	@JsonProperty("uri")
	public final String uri;

	/** The username. */
	@JsonProperty("username")
	public final String username;

	/** The password (or access token). */
	@JsonProperty("password")
	public final String password;

	/** Describes the type of tool the credentials are for. */
	@JsonProperty("connectorTypeInfo")
	public final String connectorTypeInfo;

	@JsonCreator
	public ExternalCredentials(@JsonProperty("credentialsName") String credentialsName,
			@JsonProperty("uri") String uri, @JsonProperty("username") String username,
			@JsonProperty("password") String password, @JsonProperty("connectorTypeInfo") String connectorTypeInfo) {
		this.credentialsName = credentialsName;
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.connectorTypeInfo = connectorTypeInfo;
	}

	@Override
	public String toString() {
		// The password is left out on purpose.
		return credentialsName + " (" + username + "@" + uri + ")";
	}
}
