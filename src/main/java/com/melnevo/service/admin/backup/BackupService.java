package com.melnevo.service.admin.backup;

import jakarta.ws.rs.Path;

import org.solmerio.engine.service.api.ApiBase;

/**
 * Path based entry point for the backup service. This should simply encompass and direct towards different backup
 * types.
 */
@Path("api/backups")
public class BackupService extends ApiBase {

	/**
	 * Sub-resource for all backup exports.
	 */
	@Path("export")
	public Class<BackupExportService> getExportService() {
		// Jersey creates this per request under api/backups/export.
		return BackupExportService.class;
	}

	/**
	 * Sub-resource for all backup imports.
	 */
	@Path("import")
	public Class<BackupImportService> getImportService() {
		// Jersey creates this per request under api/backups/import.
		return BackupImportService.class;
	}
}
