/*
 * Serves the commit-to-file associations for a list of commits, with the history information for
 * each file added. The GET endpoint reads the commits from query parameters and the POST endpoint
 * reads them from form parameters. Both pass them unchanged to getAffectedFiles, so the two behave
 * the same. For each commit, that method resolves the descriptor and reads the log file entries
 * recorded for the commit. It then opens the element history at the commit's branch and timestamp
 * and merges the entries with that history into one flat list.
 */
package org.solmerio.engine.service.repository;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Returns repository log file entries for commits, i.e. the association between files and repository log entries.
 */
@Path("api/projects/{project}/commits/affected-files")
public class AffectedFilesService extends ApiBase {

	/**
	 * Returns repository log file entries for a commit, i.e. the association between files and repository log entries.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get affected files by commits", description = "Returns repository log file entries for commits, i.e. the association between files and repository log entries.", tags = { "Project", "Test Gap Analysis" })
	public List<RepositoryLogFileHistoryEntry> getRepositoryLogFileHistoryForCommits(
			@QueryParam("commit") List<UnresolvedCommitDescriptor> commits) throws StorageException {
		// Delegates to the shared loop so that the GET and POST variants cannot drift apart in
		// behaviour.
		return getAffectedFiles(commits);
	}

	/**
	 * Returns repository log file entries for a commit, i.e. the association between files and repository log entries.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get affected files by commits", description = "Returns repository log file entries for commits, i.e. the association between files and repository log entries. Post endpoint to circumvent too long URLS", tags = { "Project", "Test Gap Analysis" })
	public List<RepositoryLogFileHistoryEntry> postRepositoryLogFileHistoryForCommits(
			@FormParam("commit") List<UnresolvedCommitDescriptor> commits) throws StorageException {
		// Same result as the GET variant; only the transport of the commit list differs.
		return getAffectedFiles(commits);
	}

	/**
	 * Results are appended in the order of the given descriptors, with no de-duplication, so a
	 * commit listed twice contributes its entries twice; an empty list yields an empty result.
	 */
	private List<RepositoryLogFileHistoryEntry> getAffectedFiles(List<UnresolvedCommitDescriptor> commitDescriptors)
			throws StorageException {
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();
		for (UnresolvedCommitDescriptor commitDescriptor : commitDescriptors) {
			// The unresolved descriptor must be turned into a concrete commit first, because both
			// the log file lookup and the history timestamp below need its resolved branch and
			// timestamp.
			CommitDescriptor commit = resolve(commitDescriptor);

			// The log file index is opened from the project storage system in each iteration,
			// before the lookup for the current commit.
			RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
			List<RepositoryLogFileEntry> entries = logFileIndex.getEntriesByCommit(commit);
			// The history index is opened at the commit's own branch and timestamp, so the added
			// history reflects the state as of that commit rather than the latest state.
			ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			// Each commit's entries are augmented with the history index opened for that same
			// commit, then appended after the entries of earlier commits.
			result.addAll(RepositoryLogFileUtils.augmentWithHistoryInformation(entries, historyIndex));
		}
		return result;
	}

}
