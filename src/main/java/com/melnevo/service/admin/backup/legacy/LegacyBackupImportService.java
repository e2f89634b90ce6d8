/*
 * Legacy multipart endpoint that imports uploaded backups; it requires the global BACKUP
 * permission. It reads the backup path and four checkbox flags from the form and turns the flags
 * into BackupImportOptions. It passes these, together with every part named "backup", to
 * BackupImportService.importBackup. That call also receives a function that opens a form part as
 * an InputStream.
 */
package com.melnevo.service.admin.backup.legacy;

import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.service.admin.backup.BackupImportService;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@Hidden
@LegacyApi
@Path("import-backup")
public class LegacyBackupImportService extends ApiBase {

	/**
	 * The name of the upload parts; the form may repeat it for several files.
	 */
	private static final String BACKUP_PARAMETER = "backup";
	private static final String BACKUP_PATH_PARAMETER = "backup-path";

	/**
	 * Checkbox field names, each parsed with the export endpoint's checkbox rule.
	 */
	private static final String ENABLE_SHADOW_MODE = "shadow-mode";
	private static final String SKIP_PROJECT_CREATION = "skip-project-creation";
	private static final String SKIP_PROJECT_VALIDATION = "skip-project-validation";
	private static final String SKIP_GLOBAL_DATA_IMPORT = "skip-global-data-import";

	/**
	 * Import a back up
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response importBackup(FormDataMultiPart body) throws StorageException {
		// An absent backup-path field becomes the empty string, as in the export endpoint.
		String backupPath = Optional.ofNullable(body.getField(BACKUP_PATH_PARAMETER))
				.map(FormDataBodyPart::getValue).orElse("");
		// All parts sharing the name "backup" are passed on. No stream is opened in this method;
		// opening is left to the passed function.
		return LegacyApiUtils.plainText(BackupImportService.importBackup(serviceInfo.getIndexLayer(),
				parseParameters(body), backupPath, body.getFields(BACKUP_PARAMETER),
				formDataBodyPart -> formDataBodyPart.getValueAs(InputStream.class)));
	}

	private static BackupImportOptions parseParameters(FormDataMultiPart body) {
		// The checkbox parser comes from the export endpoint. A flag is set only when its field is
		// present with the value "on" or "true", ignoring case.
		boolean enableShadowMode = LegacyBackupExportService.getCheckboxParameter(body.getField(ENABLE_SHADOW_MODE));
		boolean skipProjectCreation = LegacyBackupExportService
				.getCheckboxParameter(body.getField(SKIP_PROJECT_CREATION));
		boolean skipProjectValidation = LegacyBackupExportService
				.getCheckboxParameter(body.getField(SKIP_PROJECT_VALIDATION));
		boolean skipGlobalDataImport = LegacyBackupExportService
				.getCheckboxParameter(body.getField(SKIP_GLOBAL_DATA_IMPORT));
		// Two flags are phrased as skips and are inverted here. An empty form therefore creates
		// projects and imports global data, with validation on and shadow mode off.
		return new BackupImportOptions().setCreateProjects(!skipProjectCreation)
				.setSkipValidation(skipProjectValidation).setImportGlobalData(!skipGlobalDataImport)
				.setEnableShadowMode(enableShadowMode);
	}
}
