package org.solmerio.engine.service.timestamped;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * An error reported from the JavaScript frontend.
 */
@ExportToTypeScript
public class JavaScriptError implements Serializable {

	/** Version used in serialization. */
	private static final long serialVersionUID = 1;

	/** Property name constant */
	private static final String ERROR_MESSAGE_PROPERTY = "errorMessage";

	/** Property name constant */
	private static final String URL_PROPERTY = "url";

	/** Property name constant */
	private static final String USER_AGENT_PROPERTY = "userAgent";

	/** Property name constant */
	private static final String PROJECT_PROPERTY = "project";

	/** The error message. */
	@JsonProperty(ERROR_MESSAGE_PROPERTY)
	private String errorMessage;

	/** The web frontend URL. */
	@JsonProperty(URL_PROPERTY)
	private String url;

	/** The project id. */
	@JsonProperty(PROJECT_PROPERTY)
	private @Nullable PublicProjectId project;

	/** The user Agent. */
	@JsonProperty(USER_AGENT_PROPERTY)
	private String userAgent;

	/**
	 * Jackson creator. Any property missing from the JSON arrives as null, and the project is
	 * declared as optional.
	 */
	@JsonCreator
	public JavaScriptError(@JsonProperty(ERROR_MESSAGE_PROPERTY) String errorMessage,
			@JsonProperty(URL_PROPERTY) String url,
			@JsonProperty(PROJECT_PROPERTY) @Nullable PublicProjectId project,
			@JsonProperty(USER_AGENT_PROPERTY) String userAgent) {
		this.errorMessage = errorMessage;
		this.url = url;
		this.project = project;
		this.userAgent = userAgent;
	}

	/** Get the user agent. */
	public String getUserAgent() {
		return userAgent;
	}

	/** Get the error message. */
	public String getErrorMessage() {
		// A null message becomes an empty string so callers need no null check. The user agent has
		// no such fallback and may be null.
		return errorMessage == null ? "" : errorMessage;
	}

	/** Get the URL. */
	public String getUrl() {
		return url == null ? "" : url;
	}

	/** Get the project id. */
	public @Nullable PublicProjectId getProject() {
		return project;
	}
}
