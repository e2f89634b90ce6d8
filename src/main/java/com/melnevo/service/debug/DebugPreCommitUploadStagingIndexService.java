/*
 * Inspects and clears the project's "pre-commit-staging" store. GET walks every commit the
 * branching layer records for that store and opens the staging index at each commit's branch and
 * timestamp. It formats each staged commit as a short text block and separates the blocks with
 * blank lines. DELETE wipes the same store directly through storage utilities.
 */
package com.melnevo.service.debug;

import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Debug service that dumps {@link PreCommitUploadStagingIndex}'s contents.
 */
@Path("api/projects/{project}/debug/pre-commit-staging")
@ServiceType(EServiceType.DEBUG)
public class DebugPreCommitUploadStagingIndexService extends ApiBase {

	/**
	 * Returns the contents of all known pre-commit requests.
	 */
	@GET
	@Operation(description = "Dumps the currently staged pre-commit requests.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getIndexContents() throws StorageException {
		// The store name must match the schema entry name read below and the one used by the
		// delete method, because all three refer to the same storage.
		IStore store = openStoreInProject(
				"pre-commit-staging", PreCommitUploadStagingIndex.class);
		SchemaEntry indexSchema = getProjectStorageSystem().getSchema()
				.getEntry("pre-commit-staging");
		// The branching layer combines the raw store with its schema entry, so every commit
		// recorded in the store can be listed with its branch and timestamp.
		IBranchingLayer layer = IBranchingLayer.create(store, indexSchema);
		List<String> formattedPreCommitInfos = new ArrayList<>();
		for (BranchCommitInfo indexEntry : layer.getCommitInfos()) {
			// Reading the index at that commit's branch and timestamp yields the staged request as
			// it was recorded at that point.
			PreCommitUploadStagingIndex index =
					openProjectIndex(PreCommitUploadStagingIndex.class,
							HistoryAccessOption.readTimestamp(indexEntry.getBranchName(), indexEntry.getTimestamp()));
			formattedPreCommitInfos.add(format(index.getCommitInfo()));
		}
		// Blocks are separated by a blank line. With no recorded commits the result is an empty
		// string.
		return StringUtils.concat(formattedPreCommitInfos, "\n\n");
	}

	/**
	 * For example, commit "c1" by "anna" with parent "c0" and 2 new, 1 changed and 0 deleted files
	 * gives "commit: c1", then indented user and parent lines, then "files new/changed/deleted:
	 * 2/1/0".
	 */
	private static String format(PreCommitUploadCommit commit) {
		return "commit: " + commit.getCommit() + "\n" +
				"\tuser: " + commit.getUsername() + "\n" +
				"\tparent: " + commit.getParentCommit() + "\n" +
				"\tfiles new/changed/deleted: " + commit.getNewFiles().size() + "/" + commit.getChangedFiles().size() +
				"/" +
				commit.getDeletedFiles().size();
	}

	/**
	 * Clears the contents of {@link PreCommitUploadStagingIndex}.
	 */
	@DELETE
	@Operation(description = "Deletes the currently staged pre-commit requests.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteIndexContents() throws StorageException {
		IStore store = openStoreInProject(
				"pre-commit-staging", PreCommitUploadStagingIndex.class);
		// Clears the raw store itself rather than going through the staging index, so everything
		// that GET would list is removed.
		StorageUtils.clearStore(store);
	}
}
