/*
 * Legacy GET endpoint that returns the status of the backup import job named by the path segment;
 * it requires no permission.
 */
package com.melnevo.service.admin.backup.legacy;

import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.service.admin.backup.BackupImportJobService;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;

@Hidden
@LegacyApi
@Path("backup-import-status")
public class LegacyBackupImportStatusService extends ApiBase {

	@Context
	ResourceContext context;

	/**
	 * Get the status based on the given backup ID.
	 */
	@GET
	@Path("{backupId}")
	@RequiresNoPermission
	public BackupImportStatus getStatus(@PathParam("backupId") String backupId) throws StorageException {
		// A BackupImportJobService is built per request for the given ID. It goes through
		// ResourceContext.initResource so the container injects its fields before getBackupStatus
		// is called. The ID is not checked here.
		return context.initResource(new BackupImportJobService(backupId)).getBackupStatus();
	}
}
