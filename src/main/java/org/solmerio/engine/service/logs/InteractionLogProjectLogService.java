/*
 * Serves the interaction log of one project under api/projects/{project}/logs/interaction, with
 * the project taken from the path. The endpoints mirror the server-wide interaction service. Each
 * one picks a minimum level, then resolves and opens a single index through
 * openInteractionLogIndex, and then passes the wrapper to a LogServiceUtils helper. Because the
 * wrapper is built from a one-element PairList, listing, counting, downloading and deleting touch
 * only the index resolved for that project. Detailed entries are not served, and downloads reuse
 * the server-wide service's file name.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/** Provides commands for managing project interaction logs. */
@SuppressWarnings("deprecation")
@Path("api/projects/{project}/logs/interaction")
public class InteractionLogProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortInteractionLog, DetailedWorkerLog> {

	/**
	 * Same flow as the server-wide getAllShortLogs, but only the index resolved for project is
	 * opened, with INFO as the minimum level.
	 */
	@Override
	@Operation(summary = "Get all interaction logs", description = "Returns a list of all interaction short logs.", tags = {
			"Logging" })
	public ShortLogResponse<ShortInteractionLog> getAllShortLogs(
			PublicProjectId project,
			@BeanParam LogFilteringParameters logFilters) throws StorageException {
		// The project id is resolved on every call; nothing is cached in this service.
		return LogServiceUtils.getShortLogs(logFilters,
				openInteractionLogIndex(ELogLevel.INFO, project));
	}

	@Override
	@Operation(summary = "Get all interaction log warnings and errors", description = "Returns a list of all interaction short logs that have at least WARN priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortInteractionLog> getShortLogsWarnings(
			PublicProjectId project,
			@BeanParam LogFilteringParameters logFilters) throws StorageException {
		// WARN as the minimum, so warnings and errors of this project are listed.
		return LogServiceUtils.getShortLogs(logFilters,
				openInteractionLogIndex(ELogLevel.WARN, project));
	}

	@Override
	@Operation(summary = "Get all interaction log errors", description = "Returns a list of all interaction short logs that have at least ERROR priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortInteractionLog> getShortLogsErrors(
			PublicProjectId project,
			@BeanParam LogFilteringParameters logFilters) throws StorageException {
		// ERROR as the minimum, so only this project's errors are listed.
		return LogServiceUtils.getShortLogs(logFilters,
				openInteractionLogIndex(ELogLevel.ERROR, project));
	}

	@Override
	@Operation(summary = "Get interaction detail log", description = "Returns the detailed interaction log entry for the given timestamp.", tags = {
			"Logging" })
	public DetailedWorkerLog getDetailedLog(PublicProjectId project,
			long timestamp) throws StorageException {
		// Throws for every project and timestamp before the project is resolved, so an unknown
		// project gets the same 400 response as a known one.
		throw new BadRequestException(
				"Loading detailed entries is not implemented for interaction logs.");
	}

	@Override
	@Operation(summary = "Get interaction log frequencies", description = "Returns the frequencies of the various interaction log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies(
			PublicProjectId project) throws StorageException {
		// The wrapper holds a single pair, so only this project's resolved index feeds the counts.
		return LogServiceUtils.obtainFrequencies(
				openInteractionLogIndex(ELogLevel.INFO, project));
	}

	@Override
	@Operation(summary = "Download interaction logs", description = "Returns a file download of all interaction logs.", tags = {
			"Logging" })
	public Response downloadLog(PublicProjectId project,
			LogFilteringParameters logFilters, int maxChars)
					throws StorageException {
		// Reuses the package-visible file name from InteractionLogGlobalLogService, so project and
		// server-wide exports share one download name.
		return LogServiceUtils.createLogDownload(
				InteractionLogGlobalLogService.INTERACTION_LOG_FILENAME,
				logFilters, maxChars,
				openInteractionLogIndex(ELogLevel.INFO, project));
	}

	@Override
	@Operation(summary = "Download interaction log warning and errors", description = "Returns a file download of all interaction logs that have at least WARN priority.", tags = {
			"Logging" })
	public Response downloadWarningsLog(PublicProjectId project,
			LogFilteringParameters logFilters, int maxChars)
					throws StorageException {
		// Same download with WARN as the minimum level.
		return LogServiceUtils.createLogDownload(
				InteractionLogGlobalLogService.INTERACTION_LOG_FILENAME,
				logFilters, maxChars,
				openInteractionLogIndex(ELogLevel.WARN, project));
	}

	@Override
	@Operation(summary = "Download interaction log errors", description = "Returns a file download of all interaction logs that have at least ERROR priority.", tags = {
			"Logging" })
	public Response downloadErrorsLog(PublicProjectId project,
			LogFilteringParameters logFilters, int maxChars)
					throws StorageException {
		// Same download with ERROR as the minimum level.
		return LogServiceUtils.createLogDownload(
				InteractionLogGlobalLogService.INTERACTION_LOG_FILENAME,
				logFilters, maxChars,
				openInteractionLogIndex(ELogLevel.ERROR, project));
	}

	@Override
	@Operation(summary = "Delete interaction logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = {
			"Logging" })
	public void deleteLogEntries(PublicProjectId project,
			LogFilteringParameters logFilters, ELogLevel logLevel)
					throws StorageException {
		// The level query parameter sets the minimum level of the opened index, and the request
		// filters narrow which entries are deleted.
		LogServiceUtils.deleteLogEntries(logFilters,
				openInteractionLogIndex(logLevel, project));
		// Audit entry names the project and is written only if deletion returned without an
		// exception.
		AuditLogs.projectLogDeletion("interaction logs", project);
	}

	/** Opens the interaction log index of the given project. */
	private LogIndexesWrapper<ShortInteractionLog, DetailedWorkerLog> openInteractionLogIndex(
			ELogLevel minLogLevel, PublicProjectId project)
					throws StorageException {
		// Reads the index layer from the serviceInfo field rather than calling getIndexLayer() as
		// the server-wide services do.
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		// determineIndexForProject chooses between the global interaction index, built by the
		// first lambda, and this project's own index, built by the second. The single
		// result goes into a one-element PairList keyed by the requested project, so the same
		// LogIndexesWrapper as the server-wide view can be reused.
		PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> workerLogIndexes = PairList
				.from(project, LogServiceUtils.determineIndexForProject(project,
						indexLayer,
						layer -> LogServiceUtils.getGlobalInteractionLogIndex(
								layer),
						(layer, projectId) -> LogServiceUtils
								.getProjectInteractionLogIndex(
										layer,
										projectId)));

		// Wrapping the one pair yields the same wrapper type as the server-wide view, so all
		// LogServiceUtils helpers work unchanged; minLogLevel is passed through as given.
		return new LogIndexesWrapper<>(workerLogIndexes, minLogLevel);
	}
}
