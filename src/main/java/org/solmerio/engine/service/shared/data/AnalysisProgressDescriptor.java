package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Data structure describing the analysis progress of a specific commit.
 */
@ExportToTypeScript
public class AnalysisProgressDescriptor {

	/** The work that is complete **/
	@JsonProperty("workDone")
	public final int workDone;

	/** The work that is not complete **/
	@JsonProperty("workOpen")
	public final int workOpen;

	/** The repository identifier **/
	@JsonProperty("repositoryIdentifier")
	public final String repositoryIdentifier;

	/** The revision **/
	@JsonProperty("revision")
	public final String revision;

	/** The branchName **/
	@JsonProperty("branchName")
	public final String branchName;

	/** The timestamp **/
	@JsonProperty("timestamp")
	public final long timestamp;

	/**
	 * Work counts, branch and timestamp come from the progress and its commit, while repository
	 * identifier and revision come from the log entry. Neither argument may be null, because both
	 * are dereferenced.
	 */
	public AnalysisProgressDescriptor(RevisionAnalysisProgress singleProgress, RepositoryLogEntry logEntry) {
		this.workDone = singleProgress.getWorkDone();
		this.workOpen = singleProgress.getWorkOpen();

		this.repositoryIdentifier = logEntry.getRepositoryIdentifier();
		this.revision = logEntry.getRevision();

		this.branchName = singleProgress.getCommit().getBranchName();
		this.timestamp = singleProgress.getCommit().getTimestamp();
	}
}
