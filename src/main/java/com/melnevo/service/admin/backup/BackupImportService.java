/*
 * Accepts a backup import request over REST, either as a path or URI naming an existing backup or
 * as uploaded multipart parts, and turns it into a scheduled job. The request flags become
 * BackupImportOptions. The backup sources are added to those options as import URIs, with uploads
 * first copied into temporary files. A status entry is then stored under a fresh random ID, and a
 * BackupImportTrigger job carrying that ID is scheduled in the maintenance project. Sub-resources
 * expose the details of one import job and the summaries of recent imports.
 */
package com.melnevo.service.admin.backup;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.read.BackupImportTrigger;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.logging.ServiceLoggingResponseFilter;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/** API to import a backup. The import runs as a job in the maintenance project. */
@SuppressWarnings("restriction")
public class BackupImportService extends ApiBase {

	/** Resource Context (using Jersey) */
	@Context
	ResourceContext context;

	/** Jersey's request context, used to mark the import as a critical event. */
	@Context
	ContainerRequestContext requestContext;

	/**
	 * Imports a backup.
	 * @param backupImportParameters bean holding all parameters for a backup import
	 * @return Backup ID for further reference.
	 * @throws StorageException If an error occurred accessing the index.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(
			summary = "Import backup.",
			description = "Triggers the import of a backup and returns the job ID.",
			tags = "Backup")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	public String importBackup(@BeanParam BackupImportParameters backupImportParameters) throws StorageException {
		// Skip flags from the request are inverted where the options express the positive sense,
		// as createBackupImportOptions shows.
		BackupImportOptions backupImportOptions = createBackupImportOptions(backupImportParameters.isEnableShadowMode(),
				backupImportParameters.isSkipProjectCreation(), backupImportParameters.isSkipProjectValidation(),
				backupImportParameters.isSkipGlobalDataImport());

		// Delegates to the static path so the same logic can run without a request; the returned
		// string is the generated backup ID that is also placed in the scheduled job descriptor.
		String backup = importBackup(getIndexLayer(), backupImportOptions, backupImportParameters.getBackupPath(),
				backupImportParameters.getBackup());

		// Only reached once scheduling has succeeded, so an exception thrown above means the
		// request is never marked as a critical event.
		ServiceLoggingResponseFilter.setCriticalEventMessage(requestContext, "Backup import event");

		return backup;
	}

	/** Import a backup. */
	public static String importBackup(IndexLayer indexLayer, BackupImportOptions backupImportOptions, String backupPath,
			List<FormDataBodyPart> backups) throws StorageException {

		// Each uploaded form part is read as an InputStream, while the generic overload lets tests
		// pass plain objects with their own stream function.
		return importBackup(indexLayer, backupImportOptions, backupPath, backups,
				formDataBodyPart -> formDataBodyPart.getValueAs(InputStream.class));
	}

	/** Import a backup. */
	@VisibleForTesting
	public static <T> String importBackup(IndexLayer indexLayer, BackupImportOptions backupImportOptions, String backupPath,
			List<T> backups, Function<T, InputStream> streamProvider) throws StorageException {

		// This must run first, because it adds the import URIs, and for uploads the
		// delete-after-import flag, to the options that the status object is then built from.
		appendImportUrls(backupPath, backups, streamProvider, backupImportOptions, indexLayer);

		// A random UUID is generated on each call, so repeated imports of the same backup get
		// distinct keys in the status index.
		String backupId = UUID.randomUUID().toString();

		BackupImportStatus backupSummary = new BackupImportStatus(backupImportOptions);
		// The status is stored before the job is scheduled, so the ID handed back already has an
		// entry in BackupImportStatusIndex while the job is still pending.
		writeBackupSummary(backupId, backupSummary, indexLayer);

		scheduleBackupImportTrigger(backupId, indexLayer);

		return backupId;
	}

	/**
	 * Used to schedule a new backup import.
	 */
	private static void scheduleBackupImportTrigger(String backupId, IndexLayer indexLayer) throws StorageException {
		// The job is attached to the maintenance project by its internal and public IDs, and the
		// backup ID travels both in the descriptor and in its readable reason text.
		SchedulerCommunicator.scheduleExternalJob(indexLayer,
				new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
						SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, BackupImportTrigger.class,
						null, backupId, "Scheduled due to backup import '" + backupId + "'."));
	}

	/**
	 * Only one source kind is used: a non-empty backupPath wins and any uploaded parts are then
	 * ignored; otherwise each part is copied to its own temporary file and referenced by URI.
	 */
	private static <T> void appendImportUrls(String backupPath, List<T> backups,
			Function<T, InputStream> streamProvider, BackupImportOptions backupImportOptions,
			IndexLayer indexLayer) throws StorageException {

		if (!StringUtils.isEmpty(backupPath)) {
			// An existing local path becomes a file URI; any other text, such as a remote URL, is
			// parsed as given, and URI.create throws IllegalArgumentException if the text is
			// malformed.
			if (new File(backupPath).exists()) {
				backupImportOptions.addImportUri(new File(backupPath).toURI());
			} else {
				backupImportOptions.addImportUri(URI.create(backupPath));
			}
			return;
		}

		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);

		try {
			// Uploads become temporary copies, so the import is told to remove them afterwards; a
			// path given by the caller never sets this flag.
			backupImportOptions.setDeleteAfterImport(true);
			for (T backup : backups) {
				// A fresh temporary name for each part keeps several uploaded parts from
				// overwriting each other.
				String outputFilename = fileIndex.getTemporaryFileName();

				// Try-with-resources closes both streams before the next part is handled, even if
				// the copy fails.
				try (InputStream inputStream = streamProvider.apply(backup);
						OutputStream outputStream = fileIndex.writeFile(outputFilename)) {
					FileSystemUtils.copy(inputStream, outputStream);
					// The URI is added only after its copy has completed, so a part whose copy
					// fails is never listed as an import source.
					backupImportOptions.addImportUri(TemporaryFileIndexBackupTarget.buildURI(outputFilename));
				}
			}
		} catch (IOException e) {
			// An IO failure while copying an upload surfaces as HTTP 500 with its cause attached,
			// while a StorageException from opening the index passes through unchanged.
			throw new InternalServerErrorException("Fatal error during backup import: " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the initial status in the global status index under the given ID; the summary
	 * sub-resource later reads the same index back through getAllEntries.
	 */
	private static void writeBackupSummary(String id, BackupImportStatus backupSummary, IndexLayer indexLayer)
			throws StorageException {
		BackupImportStatusIndex backupSummariesIndex = indexLayer.openGlobalIndex(BackupImportStatusIndex.class);
		backupSummariesIndex.setValue(id, backupSummary);
	}

	/**
	 * Maps the request flags onto the options. For example, skipProjectCreation=true and
	 * skipGlobalDataImport=false give createProjects=false and importGlobalData=true, while
	 * skipValidation and shadow mode are copied unchanged.
	 */
	private static BackupImportOptions createBackupImportOptions(boolean enableShadowMode, boolean skipProjectCreation,
			boolean skipProjectValidation, boolean skipGlobalDataImport) {
		return new BackupImportOptions()
				.setCreateProjects(!skipProjectCreation)
				.setSkipValidation(skipProjectValidation)
				.setImportGlobalData(!skipGlobalDataImport)
				.setEnableShadowMode(enableShadowMode);
	}

	/**
	 * Sub-resource for the details of a single backup import job.
	 * 
	 * @param backupId the backup ID of the import job
	 */
	@Path("{backupId}")
	public BackupImportJobService getJobService(
			@Parameter(description = "The backup ID.", required = true) @PathParam("backupId") String backupId) {
		// The instance is created by hand, so initResource is needed to have Jersey inject its
		// context fields before it handles the request.
		return context.initResource(new BackupImportJobService(backupId));
	}

	/**
	 * Sub-resource for the backup import summaries.
	 */
	@Path("summary")
	public Class<BackupImportSummaryService> getSummariesService() {
		// Returning the class, not an instance, lets Jersey construct and inject the sub-resource
		// itself for each request.
		return BackupImportSummaryService.class;
	}

}
