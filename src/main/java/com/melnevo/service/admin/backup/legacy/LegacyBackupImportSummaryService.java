/*
 * Legacy GET endpoint that lists backup import job summaries by delegating to
 * BackupImportSummaryService. Unlike the import status endpoint, it requires the global BACKUP
 * permission.
 */
package com.melnevo.service.admin.backup.legacy;

import com.melnevo.service.admin.backup.BackupImportSummaryService;
import com.melnevo.service.admin.backup.BackupJobSummary;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

@Hidden
@LegacyApi
@Path("backup-import-summary")
public class LegacyBackupImportSummaryService extends ApiBase {

	@Context
	ResourceContext context;

	/**
	 * Get a back up summary.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public List<BackupJobSummary> getSummary() throws StorageException {
		// The summary service is obtained from the ResourceContext so the container instantiates
		// and injects it. Its list is returned as the response body without further processing.
		return context.getResource(BackupImportSummaryService.class).getSummary();
	}

}
