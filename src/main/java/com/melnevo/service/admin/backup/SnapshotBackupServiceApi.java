package com.melnevo.service.admin.backup;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service used to store a full Melnevo data and index snapshot.
 */
public interface SnapshotBackupServiceApi {

	/**
	 * Reports whether snapshot backups are supported on this installation
	 *
	 * @return true, iff snapshot backups are supported
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "Reports if snapshot backups are supported",
			description = "Returns if snapshot backups are supported by the storage system.",
			tags = "Backup")
	boolean isSnapshotBackupSupported();

	/**
	 * Store a full backup of the Melnevo backend at the given folder URL.
	 *
	 * @param targetUri The storage system specific URI to a (yet) empty folder to store the backup.
	 * @return A redirect to the system page
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(
			summary = "Starts a snapshot backup.",
			description = "Schedules a snapshot backup to the given target URI.",
			tags = "Backup")
	Response triggerSnapshotBackup(@FormDataParam("target") String targetUri)
			throws StorageException;
}
