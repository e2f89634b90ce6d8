/*
 * Receives .NET symbol files for a program version and stores the method mappings extracted from
 * them at the commit bound to that version, or deletes them again. Both operations first save the
 * mappings of every stored commit newer than the point just before the upload commit, then roll
 * the mapping store back to that point. The upload's own commit mapping is then either written
 * back (upload) or dropped (delete), new mappings are stored, and the saved later mappings are
 * rewritten on top in the order they were saved. When later commits existed, a
 * ForceRollbackTrigger job is scheduled at the point just before the upload commit.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.MethodMappingUtils;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.SelfDeletingTempDirectory;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * A service that receives .NET debug symbols and generates source mappings from them.
 */
@Path("api/projects/{project}/external-analysis/dotnet-debug-info")
public class DotNetDebugInfoUploadService extends ExternalUploadServiceBase {

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Upload debug info", description = "Uploads PDB or MDB files for analysis. Processes an upload of method mapping information.", tags = {
			"External Analysis", "Debugging"
	})
	@Consumes("multipart/form-data")
	public void uploadDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(schema = @Schema(name = "file", type = "string", format = "binary")) @RequestBody(
					required = true) MultiPart multiPart) throws StorageException {
		// The commit returned by the version index, not necessarily the resolved one, becomes the
		// upload commit, so every later step writes at the commit the index holds for this
		// version.
		CommitDescriptor uploadCommit = storeProgramVersion(version, commit);
		// These two lists are parallel: the mapping at index i belongs to the commit key at index
		// i, and the restore loop depends on that pairing.
		List<byte[]> rollbackedCommitKeys = new ArrayList<>();
		List<PairList<String, SourceLocation>> rollbackedMappings = new ArrayList<>();
		// Must run before new mappings are stored, because the rollback inside it would otherwise
		// remove them too.
		insertMethodMappings(rollbackedCommitKeys, rollbackedMappings, uploadCommit, false);

		// Writes the extracted mappings at the upload commit while later commits are rolled back,
		// so the new data sits beneath them in history.
		collectAndStoreUploadedMappings(multiPart, uploadCommit);
		// An upload after the branch's newest commit (e.g. at the current time) becomes a commit of
		// the branch, where reads of the mappings find it.
		IntegrateImportedAnalysisResultsTrigger.addCommitAfterLatestCommitOfBranch(getIndexLayer(),
				serviceInfo.getInternalId(), uploadCommit);

		// Rewrites the saved mappings of commits after the upload commit on top of the new data,
		// in their saved order.
		restoreRollbackedMappingsToIndex(rollbackedCommitKeys, rollbackedMappings);
		// The rollback job is needed only if later commits were rolled back and rewritten, since
		// results built from them must be recomputed.
		scheduleTriggers(!rollbackedMappings.isEmpty(), uploadCommit);
	}

	/** Deletes the uploaded debug info of a program version. */
	@DELETE
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Delete debug info", description = "Deletes a program version.", tags = {
			"External Analysis", "Debugging"
	})
	public void removeUploadedDebugInfo(@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version) throws StorageException {
		// Opened with a null history option, so the version-to-commit mapping is read without a
		// branch or timestamp.
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		CommitDescriptor uploadCommit = versionIndex.getValue(version);
		// An unknown version yields a 404 before anything is changed.
		if (uploadCommit == null) {
			throw new NotFoundException("No debug info found for version " + version);
		}
		// The version entry is removed first, so a later upload of the same version resolves a
		// fresh commit.
		versionIndex.removeValue(version);
		List<byte[]> rollbackedCommitKeys = new ArrayList<>();
		List<PairList<String, SourceLocation>> rollbackedMappings = new ArrayList<>();
		// With the delete flag, the upload commit's own mapping is dropped instead of restored,
		// which is what removes the debug info.
		insertMethodMappings(rollbackedCommitKeys, rollbackedMappings, uploadCommit, true);
		restoreRollbackedMappingsToIndex(rollbackedCommitKeys, rollbackedMappings);
		scheduleTriggers(!rollbackedMappings.isEmpty(), uploadCommit);
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// The raw store for this upload type is the store of the dot-net-method-mappings index,
		// the same name the gaps service checks for.
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}

	private CommitDescriptor storeProgramVersion(String version, UnresolvedCommitDescriptor commit)
			throws StorageException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		// Without a t parameter, the current time is used as the commit timestamp.
		CommitDescriptor newCommit = resolveCommitWithFallbackTimestamp(commit, System.currentTimeMillis());
		return versionIndex.setCommitForVersionUnlessItExists(version, newCommit);
	}

	private void insertMethodMappings(List<byte[]> rollbackedCommitKeys,
			List<PairList<String, SourceLocation>> rollbackedMappings, CommitDescriptor uploadCommit,
			boolean isDeleteRequest) throws StorageException {
		// Rolling back to a decremented timestamp places the upload commit itself among the
		// commits removed, so its mapping can be rewritten or dropped.
		CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
		BranchCommitInfoBasedBranchingLayerBase branchingLayer = openExternalResultBranchingLayer();
		// Fills the caller's list so the caller can restore the same commits after changing the
		// upload commit.
		rollbackedCommitKeys.addAll(collectCommitKeysNewerThanCommit(branchingLayer, rollbackCommit));
		// Mappings are read before the rollback, because afterwards these commits no longer exist
		// in the store.
		rollbackedMappings.addAll(extractMethodMappings(branchingLayer, rollbackedCommitKeys));

		// With no later commits nothing has to be rolled back, and the store is left untouched.
		if (!rollbackedCommitKeys.isEmpty()) {
			branchingLayer.performRollback(Collections.singletonMap(rollbackCommit.getBranchName(),
					rollbackCommit.getTimestamp()));
		}

		// Only the first saved key is compared with the upload commit; a match means data already
		// existed at exactly that commit.
		if (firstCommitKeyIsUploadCommit(uploadCommit, rollbackedCommitKeys)) {
			// Removed from both lists at once so the remaining keys and mappings stay paired for
			// the later restore loop.
			byte[] commitKey = rollbackedCommitKeys.remove(0);
			PairList<String, SourceLocation> mapping = rollbackedMappings.remove(0);
			if (!isDeleteRequest) {
				// On upload the existing mapping of the same commit is written back before the new
				// mappings are added.
				restoreRollbackedMappingToIndex(commitKey, mapping);
			}
		}
	}

	private DotNetMethodMappingIndex openDotNetMethodMappingIndex(CommitDescriptor uploadCommit)
			throws StorageException {
		// Reads from the branch head but writes at the given commit's timestamp, so each restored
		// or uploaded mapping lands on its own commit.
		return openProjectIndex(DotNetMethodMappingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));
	}

	/**
	 * I/O errors while reading the upload become a 500 response, while storage errors pass through
	 * unchanged.
	 */
	private void collectAndStoreUploadedMappings(MultiPart multiPart, CommitDescriptor uploadCommit) throws StorageException {
		try {
			collectMappings(multiPart, uploadCommit);
		} catch (IOException e) {
			throw new InternalServerErrorException("Unable to collect mappings of the uploaded symbol files", e);
		}
	}

	private void collectMappings(MultiPart multiPart, CommitDescriptor commit) throws IOException, StorageException {
		// The temporary directory and all copied symbol files are deleted once extraction finishes
		// or fails.
		try (SelfDeletingTempDirectory tempDirectory = new SelfDeletingTempDirectory(
				DotNetDebugInfoUploadService.class.getSimpleName())) {
			PairList<String, File> symbolFiles = new PairList<>();
			for (BodyPart part : multiPart.getBodyParts()) {
				// Only the last segment of the client-supplied name is kept, e.g. bin/App.pdb
				// becomes App.pdb.
				String filePath = part.getContentDisposition().getFileName();
				String fileName = FileSystemUtils.getLastPathSegment(filePath);
				// The temp file keeps the uploaded extension, e.g. .pdb for App.pdb, while its
				// name prefix is generated.
				File tempFile = File.createTempFile("symbol_file",
						"." + FileSystemUtils.getFileExtension(fileName), tempDirectory);
				try (InputStream in = part.getEntityAs(InputStream.class);
						FileOutputStream out = new FileOutputStream(tempFile)) {
					FileSystemUtils.copy(in, out);
				}
				// Each original file name stays paired with its temporary copy for the extraction
				// step.
				symbolFiles.add(fileName, tempFile);
			}
			// All parts of the request are copied before extraction starts, and the mappings are
			// written at the given commit.
			MethodMappingUtils.extractAndStoreMethodMappings(symbolFiles, openDotNetMethodMappingIndex(commit));
		}
	}

	private static List<PairList<String, SourceLocation>> extractMethodMappings(
			BranchCommitInfoBasedBranchingLayerBase branchingLayer, List<byte[]> newerCommitKeys)
			throws StorageException {
		// The result is parallel to the input keys: one full mapping list per commit key, in the
		// same order.
		return CollectionUtils.mapWithException(newerCommitKeys, commitKey -> {
			Pair<String, Long> branchAndTimestamp = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(commitKey);
			// Each commit is read at its own branch and timestamp, giving the mappings as stored
			// at that commit.
			IStore branchedView = branchingLayer
					.openStore(HistoryAccessOption.readTimestamp(branchAndTimestamp.getFirst(),
							branchAndTimestamp.getSecond()));
			return new DotNetMethodMappingIndex(branchedView).getAllEntries();
		});
	}

	private void restoreRollbackedMappingsToIndex(List<byte[]> rollbackedCommitKeys,
			List<PairList<String, SourceLocation>> rollbackedMappings) throws StorageException {
		// Relies on both lists having equal length and matching order, as built by
		// insertMethodMappings.
		for (int i = 0; i < rollbackedCommitKeys.size(); i++) {
			restoreRollbackedMappingToIndex(rollbackedCommitKeys.get(i), rollbackedMappings.get(i));
		}
	}

	private void restoreRollbackedMappingToIndex(byte[] commitKey, PairList<String, SourceLocation> mapping)
			throws StorageException {
		// The commit key is parsed back into branch and timestamp so the mapping is written at its
		// original commit.
		Pair<String, Long> parsedKey = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(commitKey);
		openDotNetMethodMappingIndex(
				new CommitDescriptor(parsedKey.getFirst(), parsedKey.getSecond())).setValues(mapping);
	}

	private void scheduleTriggers(boolean needsRollback, CommitDescriptor uploadCommit) throws StorageException {
		if (needsRollback) {
			// The job targets the same decremented point used for the store rollback.
			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(),
					serviceInfo.getPrimaryPublicId(), ForceRollbackTrigger.class, rollbackCommit,
					"Scheduled due to PDB upload to an older commit.", UUID.randomUUID());
			SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), rollbackJob);
		}
	}
}
