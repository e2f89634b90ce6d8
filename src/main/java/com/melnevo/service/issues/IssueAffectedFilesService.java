/*
 * Serves a GET endpoint that lists the files touched by the commits linked to one issue. It looks
 * up the issue, answering 404 when it is absent, gets the issue's commits from the mapping index
 * and fetches their log file entries, grouped by commit. Merge commits are skipped; each remaining
 * commit's entries are augmented with element history read at that commit's branch and timestamp.
 * Each path is then flagged by whether the token element index holds it at the head of the branch,
 * with lookups done in batches of 1000.
 */
package com.melnevo.service.issues;

import com.google.common.collect.Lists;
import com.melnevo.index.issues.IssueIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryFileInfoEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * REST API for getting files affected by issue.
 */
@Path("api/projects/{project}/issues/{issueId}/affected-files")
public class IssueAffectedFilesService extends ApiBase {
	/** Maximum number of elements for which token element information is retrieved at once. */
	private static final int AFFECTED_FILES_BATCH_SIZE = 1000;

	@GET
	@Operation(summary = "Get files affected by issue", description = "Retrieves the files affected by the commits to a given issue.", tags = "Issues", responses = @ApiResponse(responseCode = "404", description = "The issue identified by given ID could not be found."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<RepositoryLogFileHistoryFileInfoEntry> getAffectedFiles(
			@Parameter(description = "ID of the issue to retrieve affected files for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string")) @PathParam("issueId") MelnevoIssueId issueId)
			throws StorageException {
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		MelnevoIssue issue = issueIndex.getIssue(issueId);
		// NotFoundException yields the 404 response named in the operation's documentation.
		if (issue == null) {
			throw new NotFoundException("No such issue: " + issueId);
		}

		CommitResolvingStorageSystem storageSystem = getProjectStorageSystem();
		RepositoryCommitIssueMappingIndex commitMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(storageSystem);

		List<CommitDescriptor> commits = commitMappingIndex.getCommitsForIssue(issueId);
		List<RepositoryLogFileHistoryFileInfoEntry> affectedFiles = new ArrayList<>();

		ListMap<CommitDescriptor, RepositoryLogFileEntry> entriesByCommit = new ListMap<>();
		// Grouping by commit means a commit without log file entries never becomes a key and so
		// adds nothing to the result.
		logFileIndex.getEntriesByCommits(commits).forEach(entry -> entriesByCommit.add(entry.getCommit(), entry));

		for (CommitDescriptor commit : entriesByCommit.getKeys()) {
			// Files changed only by a merge commit are therefore not listed.
			if (isMergeCommit(commit, storageSystem)) {
				continue;
			}
			List<RepositoryLogFileEntry> logFileEntries = entriesByCommit.getCollection(commit);
			// A separate history index is opened per commit, positioned at that commit's branch
			// and timestamp, so the history data reflects the state as of that commit.
			ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			List<RepositoryLogFileHistoryEntry> historyAugmentedLogFileEntries = RepositoryLogFileUtils
					.augmentWithHistoryInformation(logFileEntries, historyIndex);
			affectedFiles.addAll(augmentWithFileInformation(historyAugmentedLogFileEntries));
		}
		return affectedFiles;
	}

	/**
	 * Resolves the descriptor to the first actual commit at or before it; if none is found the
	 * commit is treated as not a merge.
	 */
	private static boolean isMergeCommit(CommitDescriptor commit, ProjectStorageSystem storageSystem)
			throws StorageException {
		Optional<ParentedCommitDescriptor> parentedCommitDescriptorOptional = new CommitResolver()
				.getFirstActualCommitBeforeOrAt(commit, storageSystem);
		return parentedCommitDescriptorOptional.isPresent() && parentedCommitDescriptorOptional.get().isMergeCommit();
	}

	/**
	 * Augments the given log file history entries with file information from the token index. The output is then a
	 * {@link RepositoryLogFileHistoryFileInfoEntry}.
	 */
	private List<RepositoryLogFileHistoryFileInfoEntry> augmentWithFileInformation(
			List<RepositoryLogFileHistoryEntry> entries) throws StorageException {
		List<RepositoryLogFileHistoryFileInfoEntry> result = new ArrayList<>();
		// An empty group returns early, which also keeps the first-entry access below from
		// failing.
		if (entries.isEmpty()) {
			return result;
		}
		// getAffectedFiles passes the entries of one commit group, so the first entry's branch
		// stands for all of them.
		String branchName = entries.get(0).getCommit().getBranchName();
		// The index is read at the head of the branch rather than at the commit's timestamp.
		TokenElementIndex tokenElementIndex = IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				HistoryAccessOption.readHead(branchName));
		// Splits the entries into chunks of at most 1000 paths, e.g. 2500 entries give lookups of
		// 1000, 1000 and 500.
		List<List<RepositoryLogFileHistoryEntry>> elementHistoryEntriesList = Lists.partition(entries,
				AFFECTED_FILES_BATCH_SIZE);

		for (List<RepositoryLogFileHistoryEntry> elementHistoryEntries : elementHistoryEntriesList) {
			List<TokenElementInfo> tokenElementInfos = tokenElementIndex
					.getValues(elementHistoryEntries.stream().map(RepositoryLogFileHistoryEntry::getUniformPath)
							.collect(Collectors.toList()));

			// getValues answers positionally, so value i belongs to the i-th path; a null value
			// means no token element exists for that path and sets the flag to false.
			for (int i = 0; i < elementHistoryEntries.size(); i++) {
				RepositoryLogFileHistoryEntry entry = elementHistoryEntries.get(i);
				result.add(new RepositoryLogFileHistoryFileInfoEntry(entry.getUniformPath(),
						tokenElementInfos.get(i) != null, entry));
			}
		}
		return result;
	}

}
