package com.melnevo.index.utils;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Utilities for looking up issues by the IDs that users pass in: either the internal ID ("connectorId|externalId")
 * or, for compatibility, the bare external ID, which may be ambiguous between connectors.
 */
public class IssueUtils {

	/**
	 * Returns the current state of the issue with the given ID. Empty if no issue or, for a bare external ID, several
	 * issues of different connectors match and <code>throwIfAmbiguous</code> is false; in the latter case a 409
	 * error is thrown if it is true.
	 */
	public static Optional<MelnevoIssue> getSingleIssueForId(IssueIndex issueIndex, String issueId,
			boolean throwIfAmbiguous) throws StorageException {
		Optional<MelnevoIssueId> id = resolveId(issueIndex, issueId, throwIfAmbiguous);
		if (id.isEmpty()) {
			return Optional.empty();
		}
		return Optional.ofNullable(issueIndex.getIssue(id.get()));
	}

	/**
	 * Returns the issue with the given ID as the history index holds it, resolving the ID through the issue index
	 * (see {@link #getSingleIssueForId(IssueIndex, String, boolean)} for the handling of ambiguous IDs).
	 */
	public static Optional<MelnevoIssue> getSingleIssueHistoryForId(IssueHistoryIndex issueHistoryIndex,
			IssueIndexBase<?> issueIndex, String issueId, boolean throwIfAmbiguous) throws StorageException {
		Optional<MelnevoIssueId> id = resolveId(issueIndex, issueId, throwIfAmbiguous);
		if (id.isEmpty()) {
			return Optional.empty();
		}
		return Optional.ofNullable(issueHistoryIndex.getById(id.get()));
	}

	/** Returns the ID of the single known issue for the given internal or bare external ID. */
	private static Optional<MelnevoIssueId> resolveId(IssueIndexBase<?> issueIndex, String issueId,
			boolean throwIfAmbiguous) throws StorageException {
		if (MelnevoIssueId.isValidInternalId(issueId)) {
			MelnevoIssueId id = MelnevoIssueId.fromInternalId(issueId);
			if (issueIndex.getIssue(id) != null) {
				return Optional.of(id);
			}
		}
		List<MelnevoIssueId> candidates = new ArrayList<>();
		for (MelnevoIssueId id : issueIndex.getAllKeys()) {
			if (id.getExternalId().equals(issueId)) {
				candidates.add(id);
			}
		}
		if (candidates.size() > 1 && throwIfAmbiguous) {
			throw new ClientErrorException("Multiple issues with ID '" + issueId + "' exist for different connectors: "
					+ candidates + ". Please prefix the ID with the connector ID.", Response.Status.CONFLICT);
		}
		if (candidates.size() != 1) {
			return Optional.empty();
		}
		return Optional.of(candidates.get(0));
	}

	/** Returns the first and last commit that reference the issue, empty if no commit does. */
	public static Optional<FirstLastCommit> determineFirstAndLastCommitForIssue(IMelnevoServiceInfo serviceInfo,
			MelnevoIssueId issueId) throws StorageException {
		return serviceInfo.getProjectStorageSystem().openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
				.getFirstAndLastCommitForIssue(issueId);
	}

	/** Returns the IDs of all descendants of the issue (children, their children, and so on). */
	public static List<MelnevoIssueId> determineChildIssues(MelnevoIssueId issueId,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return determineChildIssues(issueId, projectStorageSystem, globalStorageSystem, true);
	}

	/**
	 * Returns the IDs of the issues whose parent is the given issue, sorted; with <code>recursive</code> also those
	 * of their descendants. The issues are read from the project's issue index (the global storage system is not
	 * needed for that).
	 */
	public static List<MelnevoIssueId> determineChildIssues(MelnevoIssueId issueId,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, boolean recursive)
			throws StorageException {
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
		List<MelnevoIssue> issues = issueIndex.getIssues(issueIndex.getAllKeys());
		List<MelnevoIssueId> result = new ArrayList<>();
		List<MelnevoIssueId> parents = new ArrayList<>(List.of(issueId));
		while (!parents.isEmpty()) {
			List<MelnevoIssueId> children = new ArrayList<>();
			for (MelnevoIssue issue : issues) {
				if (issue != null && issue.getParentId().isPresent() && parents.contains(issue.getParentId().get())
						&& !result.contains(issue.getId()) && !issue.getId().equals(issueId)) {
					children.add(issue.getId());
				}
			}
			children.sort(null);
			result.addAll(children);
			if (!recursive) {
				break;
			}
			parents = children;
		}
		return result;
	}
}
