/*
 * Handles creating backup exports and routes requests to their per-job resources. createBackup
 * checks the caller's backup permissions for the requested content, derives an ID from that
 * content and the current time, and resolves where the archive goes. It then stores a status entry
 * holding the export options under the ID, schedules a BackupExportTrigger job on the maintenance
 * project and returns the ID. A path below the ID leads to a BackupExportJobService built for that
 * ID, and summary leads to BackupExportSummaryService.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.backup.write.BackupExportTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Set;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows creating backups of all or a subset of the data:
 * <p>
 * - Global data for the main tool.
 * <p>
 * - Project data for individual projects.
 */
public class BackupExportService extends ApiBase {

	/**
	 * Injected by JAX-RS and used to initialize job sub-resources created with new, so they
	 * receive their injections like root resources.
	 */
	@Context
	ResourceContext context;

	/**
	 * Exports a new backup into a specified location (a new file inside it, if the location is a directory), or into
	 * the temporary file index, if no location is given.
	 */
	@POST
	@RequiresNoPermission(description = "The user needs to have the permission to export global data provided the " +
			"backup contains any and the permission to backup project data for all projects contained in the " +
			"backup.")
	@Operation(summary = "Export backup.", description = "Triggers the creation of a backup and returns its ID.",
			tags = "Backup", responses = {
			@ApiResponse(responseCode = "403", description = "The user is authenticated, but does not have the " +
					"necessary permissions to access the endpoint.")
	})
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	@Consumes("application/x-www-form-urlencoded")
	public String createBackup(@BeanParam BackupExportParameters exportParameters) throws StorageException {
		boolean includeGlobalData = exportParameters.isIncludeGlobalData();
		String backupPath = exportParameters.getBackupPath();
		Set<PublicProjectId> includedProjects = exportParameters.getIncludedProjects();
		// Permissions are checked before any ID, status entry or job exists, so a rejected request
		// leaves nothing behind.
		getPermissions().checkBackupPermissions(includeGlobalData, includedProjects);

		// The ID is built only from the content and the current time formatted by
		// BACKUP_DATE_TIME_FORMATTER. It keys the status entry, the temporary file location and
		// the scheduled job alike.
		String id = determineId(includeGlobalData, includedProjects);

		// With no path, the archive goes into the temporary file index under the ID, which is
		// where the job service downloads from. An existing directory gets a new entry named by
		// the ID inside it, and any other path is used as given.
		if (StringUtils.isEmpty(backupPath)) {
			backupPath = TemporaryFileIndexBackupTarget.buildURI(id).toString();
		} else if (Files.isDirectory(Paths.get(backupPath))) {
			backupPath = FileSystemUtils.concatenatePaths(backupPath, id);
		}

		BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(includeGlobalData)
				.setBackupTarget(backupPath);
		// The options mirror the request: every included project, both flags, and the external
		// upload rules.
		includedProjects.forEach(exportOptions::addIncludedProject);
		exportOptions.setIncludeGitLabelingInfo(exportParameters.isIncludeGitLabelingInfo());
		exportOptions.setIncludePendingExternalUploadSessions(exportParameters.isIncludePendingExternalUploadSessions());
		// Rule validation runs after the permission check. A malformed rule makes
		// getExternalUploadExportOption throw 400 before the status entry is written or the job
		// scheduled.
		exportParameters.getExternalUploadExportOption().forEach(exportOptions::addExternalUploadExportOption);
		// The status entry is written before the job is scheduled and before the ID is returned,
		// so a status or download call with that ID finds a record.
		openGlobalIndex(BackupExportStatusIndex.class).setValue(id, new BackupExportStatus(exportOptions));

		// The job runs under the maintenance project's internal and public IDs, and its descriptor
		// carries the backup ID and a description naming it.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, BackupExportTrigger.class, null, id,
				"Scheduled due to backup export '" + id + "'."));
		return id;
	}

	/**
	 * Determines the ID for the backup.
	 */
	private static String determineId(boolean includedGlobalData, Set<PublicProjectId> includedProjects) {
		String date = LocalDateTime.now().format(BackupLocationInfo.BACKUP_DATE_TIME_FORMATTER);

		String prefix = "melnevo";
		// Only a backup of exactly one project without global data is prefixed by that project's
		// ID; every other combination uses melnevo. For example, p1 alone gives p1-backup_ plus
		// the date, while p1 with global data gives melnevo-backup_ plus the date.
		if (includedProjects.size() == 1 && !includedGlobalData) {
			prefix = CollectionUtils.getAny(includedProjects).toString();
		}

		return prefix + "-backup_" + date;
	}

	/** Manage the job with the given ID. */
	@Path("{backupId}")
	public BackupExportJobService getJobService(
			@Parameter(description = "The backup ID.", required = true) @PathParam("backupId") String backupId) {
		// initResource injects the context into the new instance, which JAX-RS would not do for an
		// object created with new.
		return context.initResource(new BackupExportJobService(backupId));
	}

	/** Summary of the backup jobs. */
	@Path("summary")
	public Class<BackupExportSummaryService> getSummariesService() {
		// Returning the class lets JAX-RS create and inject the summary resource itself.
		return BackupExportSummaryService.class;
	}

}
