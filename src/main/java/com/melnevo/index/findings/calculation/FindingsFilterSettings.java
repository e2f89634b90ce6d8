package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.service.api.provider.UnresolvedBaseline;

/**
 * The filters of a findings query: besides the basic filters the commit, a baseline with the handling of findings in
 * changed code, a blacklist rationale and a qualified name.
 */
public class FindingsFilterSettings extends BasicFindingsFilterSettings {

	/** The commit to read the findings at. */
	@QueryParam("t")
	@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
	private UnresolvedCommitDescriptor commit;

	/** The baseline; only findings added after it are returned. */
	@QueryParam("baseline")
	@Parameter(description = "The name or timestamp of a baseline. Only findings added after it are returned.")
	@DefaultValue("")
	private UnresolvedBaseline baseline;

	/** Whether findings older than the baseline in changed code are added. */
	@QueryParam("include-changed-code-findings")
	@Parameter(description = "If true, findings older than the baseline that lie in code changed since then are returned as well.")
	@DefaultValue("false")
	private boolean includeChangedCodeFindings;

	/** Whether only findings older than the baseline in changed code are returned. */
	@QueryParam("only-changed-code-findings")
	@Parameter(description = "If true, only findings older than the baseline that lie in code changed since then are returned.")
	@DefaultValue("false")
	private boolean onlyChangedCodeFindings;

	/** Text the blacklist rationale of a finding must contain. */
	@QueryParam("blacklist-rationale")
	@Parameter(description = "Only flagged findings whose rationale contains this text (ignoring case) are returned.")
	private String blacklistRationaleFilter;

	/** Text the qualified name (location) of a finding must contain. */
	@QueryParam("qualified-name")
	@Parameter(description = "Only findings whose qualified name contains this text (ignoring case) are returned.")
	private String qualifiedNameFilter;

	/** @see #commit */
	public UnresolvedCommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the baseline (a baseline referring to no baseline if none was given). */
	public UnresolvedBaseline getBaseline() {
		if (baseline == null) {
			return UnresolvedBaseline.parse(null);
		}
		return baseline;
	}

	/** @see #includeChangedCodeFindings */
	public boolean isIncludeChangedCodeFindings() {
		return includeChangedCodeFindings;
	}

	/** @see #onlyChangedCodeFindings */
	public boolean isOnlyChangedCodeFindings() {
		return onlyChangedCodeFindings;
	}

	/** @see #blacklistRationaleFilter */
	public String getBlacklistRationaleFilter() {
		return blacklistRationaleFilter;
	}

	/** @see #qualifiedNameFilter */
	public String getQualifiedNameFilter() {
		return qualifiedNameFilter;
	}
}
