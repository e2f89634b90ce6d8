/*
 * Immutable carrier that attaches one user-resolved commit log entry to a search result,
 * serialized by Jackson under the "logEntry" key.
 */
package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Additional info for search results that includes commit log entry. */
@ExportToTypeScript
public record CommitResultInfo(
		@JsonProperty(LOG_ENTRY_PROPERTY) UserResolvedRepositoryLogEntry logEntry) implements IResultInfo {

	/**
	 * The record component's annotation refers to this constant.
	 */
	private static final String LOG_ENTRY_PROPERTY = "logEntry";

	/**
	 * Constructor.
	 */
	@JsonCreator
	public CommitResultInfo {
	}
}
