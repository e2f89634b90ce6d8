/*
 * Imports uploaded projects and exports the path project's configuration as a downloadable file.
 * Each uploaded part has its first four bytes checked: a zip is passed to the backup reader, and
 * anything else is parsed as versioned configuration JSON and created through ProjectCreator.
 * Either way, the calling user is then made admin of each new project. Backup failures are
 * reported as 400 responses with their log lines, while configuration errors and stream read
 * errors become 500 responses.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.logging.ServiceLoggingResponseFilter;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service for importing and exporting project configurations via the {@code /api/projects/...} endpoints.
 */
@Path("api/projects")
public class ProjectConfigurationImportExportService extends ApiBase {

	/**
	 * Injected per request; the import uses it only after every part has succeeded, to tag the
	 * logged response as a critical event.
	 */
	@Context
	private ContainerRequestContext requestContext;

	/**
	 * Imports the provided project configurations or project backups into the instance.
	 */
	@POST
	@Path("import")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Import project(s)", description = "Imports a project(s) into the instance. The given file can either be a project configuration (.tsproject) or a project backup (.zip).", tags = {
			"Project"})
	@Consumes("multipart/form-data")
	public void importProjectConfiguration(
			@Parameter(required = true, array =
			@ArraySchema(schema = @Schema(type = "string", format = "binary")))
			@FormDataParam("project-configuration") List<FormDataBodyPart> configurations)
			throws IOException, StorageException {
		// Parts are handled one after another. An exception from any part ends the loop, so later
		// parts are never processed.
		for (FormDataBodyPart configuration : configurations) {
			// The buffered wrapper supports mark and reset, which lets the header be peeked.
			// Try-with-resources closes it after each part.
			try (InputStream stream = new BufferedInputStream(configuration.getEntityAs(InputStream.class))) {
				// A read limit of 10 covers the 4-byte header read below, so the reset stays
				// valid.
				stream.mark(10);
				byte[] header = new byte[4];
				FileSystemUtils.safeRead(stream, header);
				// Rewinds to the first byte so the chosen importer sees the whole content, header
				// included.
				stream.reset();

				// Only the zip signature selects the backup path. Every other part, including one
				// shorter than a zip header, is read fully into memory and treated as JSON.
				if (ByteArrayUtils.startsWithZipMagicBytes(header)) {
					importFromBackupFile(stream);
				} else {
					importFromConfigJson(FileSystemUtils.readStreamBinary(stream));
				}
			} catch (IOException e) {
				// This catches only read and processing IOExceptions, turning them into a 500.
				// BadRequestException from a failed backup passes through unchanged.
				throw new InternalServerErrorException("Failed to process multipart data!", e);
			}
		}
		ServiceLoggingResponseFilter.setCriticalEventMessage(requestContext, "Project import event");
	}

	/**
	 * Loads the path project's stored configuration and wraps it with the current configuration
	 * version. The download is named after the primary public id plus ".tsproject".
	 */
	@GET
	@Path("{project}/configuration/export")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Export project configuration", description = "Downloads the project configuration which is only the configuration and does not include "
			+ "the project data, analysis profiles or external accounts.", tags = {
			"Project"})
	public Response exportProjectConfiguration() throws StorageException {
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(getProjectStorageSystem(), true);
		return MelnevoVersionContainer.toFileDownload(projectConfiguration,
				EProjectConfigurationVersion.CURRENT_VERSION, serviceInfo.getPrimaryPublicId() + ".tsproject");
	}

	/** Imports the given project backup into Melnevo. */
	private void importFromBackupFile(InputStream inputStream) throws StorageException {
		// Uses default import options, a temporary directory for unpacking, and the server's lock
		// provider and instance configuration.
		BackupReadingParameters parameters = new BackupReadingParameters(
				new BackupImportOptions(),
				getIndexLayer(),
				FileSystemUtils.getTmpDir(),
				serviceInfo.getLockProvider(),
				serviceInfo.getServerConfiguration().toInstanceConfiguration());
		BackupImportStatus backupResult = BackupReader.importBackupData(inputStream, parameters);

		// Admin rights are granted for every imported project before any failures are checked.
		// Projects that did import keep the grant even when the request ends in a 400.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		for (PublicProjectId project : backupResult.getImportedProjects()) {
			// Make the current user admin of each imported project.
			ProjectInfo projectInfo = projectIndex.resolveProject(project);
			getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
		}
		handleImportFailure(backupResult);
	}

	/**
	 * Per-project progress is checked first, and the first failed project throws. The overall
	 * status is only examined when no single project failed.
	 */
	private static void handleImportFailure(BackupImportStatus status) {
		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			if (progress.getStatus() == EBackupStatus.FAILURE) {
				throw new BadRequestException(buildStatusMessage(
						"Project " + progress.getProject() + ": " + progress.getStatusMessage(), progress.getLogs()));
			}
		}
		if (status.getStatus() == EBackupStatus.FAILURE) {
			throw new BadRequestException(buildStatusMessage(status.getStatusMessage(), status.getLogs()));
		}
	}

	/**
	 * Appends one line per log entry after the message, e.g. "Project P: broken" followed by
	 * "\nWARN: missing file".
	 */
	private static String buildStatusMessage(String message, List<LoggingEventTransport> logs) {
		StringBuilder messageBuilder = new StringBuilder(message);
		for (LoggingEventTransport log : logs) {
			messageBuilder.append("\n").append(log.getLevel()).append(": ").append(log.getMessage());
		}
		return messageBuilder.toString();
	}

	/** Imports the given project configuration into Melnevo. */
	private void importFromConfigJson(byte[] data) throws StorageException {
		try {
			// Reads the data as the current configuration version. A MigrationException from this
			// step is caught below.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromJson(data,
					ProjectConfiguration.class,
					EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			// Creates the project on behalf of the current user, using the project-creation
			// reason.
			new ProjectCreator(getIndexLayer(), Optional.of(getUser().getUsername()),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION)
					.createProject(projectConfiguration);
			// Looks the new project up by its internal id. orElseThrow raises
			// NoSuchElementException if the index has no entry.
			ProjectInfo projectInfo =
					openGlobalIndex(ProjectIndex.class).getProjectWithoutPublicIdResolution(projectConfiguration.getInternalId())
							.orElseThrow();
			getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
		} catch (TriggerCompilationException | ProjectConfigurationException | MigrationException e) {
			// Trigger, configuration and migration errors are all reported as a 500 that carries
			// the cause's message.
			throw new InternalServerErrorException("Error creating project: " + e.getMessage(), e);
		}
	}

}
