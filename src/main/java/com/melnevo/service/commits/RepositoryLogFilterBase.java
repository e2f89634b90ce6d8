package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for Filtering from {@link IRepositoryLogEntry}  on certain criteria. */
public class RepositoryLogFilterBase {
	/** Constant for {@link #commitTypes}. Needed for filtering. */
	public static final String COMMIT_TYPES = "commit-types";

	/** Constant for {@link #commitAttribute}. Needed for filtering. */
	private static final String COMMIT_ATTRIBUTE = "commit-attribute";

	/** Constant for {@link #excludeOtherBranches}. Needed for filtering. */
	public static final String EXCLUDE_OTHER_BRANCHES = "exclude-other-branches";

	/**
	 * When built in code, an empty set here drops every non-null entry in
	 * removeCommitsFromUnmatchedTypes.
	 */
	@Parameter(description = "The commit types to show or hide. If omitted, commits for all types are returned.")
	@QueryParam(COMMIT_TYPES)
	protected Set<ECommitType> commitTypes;

	/**
	 * This default applies only to request binding; filters built in code may leave it null.
	 */
	@Parameter(description = "The commit attribute to filter by.")
	@QueryParam(COMMIT_ATTRIBUTE)
	@DefaultValue("IS_ANY_COMMIT")
	protected ECommitAttribute commitAttribute;

	@Parameter(description = "Option whether to filter out commits, that belong to other branches.")
	@QueryParam(EXCLUDE_OTHER_BRANCHES)
	protected boolean excludeOtherBranches;

	/** The branch to filter commits for. */
    protected String filteringBranchName;

	/**
	 * Assigned by subclasses or the constructor; used only for the HAS_ALERTS attribute.
	 */
	protected CommitAlertIndex commitAlertIndex;

	public RepositoryLogFilterBase(Set<ECommitType> commitTypes, ECommitAttribute commitAttribute,
								   boolean excludeOtherBranches, CommitAlertIndex commitAlertIndex, String filteringBranchName) {
		this.commitTypes = commitTypes;
		this.commitAttribute = commitAttribute;
		this.excludeOtherBranches = excludeOtherBranches;
		this.commitAlertIndex = commitAlertIndex;
		this.filteringBranchName = filteringBranchName;
	}

	public RepositoryLogFilterBase() {
	}

	/**
	 * Removes all commits not matching any of the {@link #commitTypes}.
	 * <p>
	 * Any entries remaining in relevantEntries will have been checked against the commit types.
	 * </p>
	 */
	protected <T extends IRepositoryLogEntry> void removeCommitsFromUnmatchedTypes(Collection<T> relevantEntries) {
		// Null entries are left in place; an entry stays if it shares at least one type with the
		// filter.
		relevantEntries.removeIf(logEntry -> logEntry != null && CollectionUtils
				.intersectionSet(commitTypes, logEntry.getCommitTypes()).isEmpty());
	}

	/** Exclude commits from unmatched branches. */
	protected <T extends IRepositoryLogEntry> void excludeCommitsOfOtherBranches(Collection<T> logEntries) {
		if (!excludeOtherBranches) {
			return;
		}

		// Compared with equals on the entry's branch name, so a null filtering branch removes
		// every entry.
		logEntries.removeIf(logEntry -> !logEntry.getCommit().getBranchName().equals(filteringBranchName));
	}

}
