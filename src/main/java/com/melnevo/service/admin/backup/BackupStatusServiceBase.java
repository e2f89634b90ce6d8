/*
 * Base for endpoints that report the status of one backup job, identified by the ID the
 * sub-resource was created with. getBackupStatus first requires the right to configure projects,
 * then asks the subclass for the stored status. It then checks backup permissions scoped to what
 * that status covers: a single project's backup-data permission when one project is named, the
 * global backup access check otherwise.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.backup.BackupStatusBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Holds the summary of a single job, exposes them to the frontend.
 */
public abstract class BackupStatusServiceBase<T extends BackupStatusBase> extends ApiBase {

	/** The backup id. */
	protected final String backupId;

	/**
	 * The ID comes from the request path and is only used later to look up the stored status.
	 */
	protected BackupStatusServiceBase(String backupId) {
		this.backupId = backupId;
	}

	/**
	 * Gets the entire summary of a single backup.
	 * @return The status of the backup.
	 * @throws StorageException If a storage error occurred.
	 */
	@GET
	@Path("status")
	@RequiresNoPermission(
			description = "The user needs to be able to configure projects. In addition the user needs to have the " +
					"permission to backup global data provided the backup contains any global data and the " +
					"permission to backup project data for all projects contained in the backup.")
	@Operation(
			summary = "Get the backup status",
			description = "Get the current backup import/export status",
			tags = "Backup",
			responses = {
					@ApiResponse(
							responseCode = "403",
							description = "The user is authenticated, but does not have the necessary permissions to " +
									"access the endpoint."),
					@ApiResponse(responseCode = "404", description = "No backup for the provided ID found.")
			})
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	public T getBackupStatus() throws StorageException {
		// Checked before the lookup, so a caller without this right gets 403 even for IDs that
		// have no stored entry.
		if (!getPermissions().mayConfigureProjects()) {
			throw new ForbiddenException("User can't configure projects");
		}

		T summary = getStatusSummary(backupId);

		// A subclass signals a missing entry with null, which is reported as 404 here.
		if (summary == null) {
			throw new NotFoundException("No summary found for backup: " + backupId);
		}

		// This second permission check depends on the loaded status, which is why it can only run
		// after the lookup.
		Optional<PublicProjectId> singleProjectId = summary.getSingleProjectId();
		if (singleProjectId.isPresent()) {
			getPermissions().checkProjectPermission(singleProjectId.get(), EProjectPermission.BACKUP_DATA);
		} else {
			getPermissions().checkBackupAccess();
		}

		return summary;
	}

	/**
	 * @return The specific status summary for this instance
	 * @param backupId ID of backup
	 */
	protected abstract T getStatusSummary(String backupId) throws StorageException;
}
