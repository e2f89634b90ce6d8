/*
 * Serves one backup export job, named by the backup ID given at construction, as a sub-resource.
 * The base class answers status queries through getStatusSummary, which reads the job's entry from
 * the global export status index. downloadBackup first requires both the archive in the temporary
 * file index and a status record. It then checks the caller's backup permissions against the
 * options stored with the job, rejects unfinished or failed jobs, and only then streams the
 * archive as a ZIP.
 */
package com.melnevo.service.admin.backup;

import com.google.common.base.Preconditions;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.InputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Service for managing individual jobs. */
public class BackupExportJobService extends BackupStatusServiceBase<BackupExportStatus> {

	/** Constructor. */
	public BackupExportJobService(String backupId) {
		super(backupId);
	}

	@Override
	protected BackupExportStatus getStatusSummary(String key) throws StorageException {
		// Looks up the stored export status by backup ID; downloadBackup reads the same index
		// directly rather than through this method.
		return openGlobalIndex(BackupExportStatusIndex.class).getValue(key);
	}


	/**
	 * Downloads a Melnevo backup from the temporary file store.
	 */
	@GET
	@Path("download")
	@Operation(summary = "Download backup", description = "Allows downloading a Melnevo backup from the temporary " +
			"file store.",
			tags = "Backup", responses = {
			@ApiResponse(responseCode = "400", description = "The backup is not ready for download as it is still " +
					"running or failed."), //
			@ApiResponse(responseCode = "403", description = "The user is authenticated, but does not have the " +
					"necessary permissions to access the endpoint."),
			@ApiResponse(responseCode = "404", description = "The backup was not found.")})
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	@RequiresNoPermission(description = "The user needs to have the permission to backup global data provided it is " +
			"contained in the backup and the permission to backup project data for all projects contained in the " +
			"backup.")
	public Response downloadBackup() throws StorageException {
		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class);
		// A backup without an entry in the temporary file index gives 404, even if a status record
		// exists for the ID.
		if (!fileIndex.fileExists(backupId)) {
			throw new NotFoundException("Unknown backup ID: " + backupId);
		}

		BackupExportStatusIndex exportStatusIndex = openGlobalIndex(BackupExportStatusIndex.class);
		BackupExportStatus exportStatus = exportStatusIndex.getValue(backupId);
		// An archive without a status record also gives 404, since the permission check below
		// needs the stored export options.
		if (exportStatus == null) {
			throw new NotFoundException(
					String.format("Backup \"%s\" does not exist", backupId)
			);
		}

		BackupExportOptions exportOptions = exportStatus.getBackupExportOptions();
		// Permissions are checked against what the backup contains: global data only if it was
		// exported, plus every included project. This runs before the status checks, so a caller
		// lacking rights is refused even for a finished backup.
		getPermissions().checkBackupPermissions(
				exportOptions.isExportGlobalData(),
				exportOptions.getAllIncludedProjects()
		);

		// A running job and a failed job each give 400, with a message saying which case applies.
		if (exportStatus.getStatus() == EBackupStatus.IN_PROGRESS) {
			throw new BadRequestException("The backup is still in progress!");
		} else if (exportStatus.getStatus() == EBackupStatus.FAILURE) {
			throw new BadRequestException("Backup creation failed!");
		}

		// Any status other than SUCCESS left at this point makes Guava throw
		// IllegalStateException.
		Preconditions.checkState(exportStatus.getStatus() == EBackupStatus.SUCCESS);

		// The file is opened only when JAX-RS writes the response body. try-with-resources closes
		// the stream after copying, also when the copy throws.
		StreamingOutput streamingOutput = output -> {
			try (InputStream in = fileIndex.readFile(backupId)) {
				FileSystemUtils.copy(in, output);
			}
		};
		// The download is labelled as ZIP and named after the backup ID with .zip appended.
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MoreMediaTypes.ZIP_TYPE, backupId + ".zip");
	}

}
