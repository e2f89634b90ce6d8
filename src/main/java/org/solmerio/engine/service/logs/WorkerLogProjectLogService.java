/*
 * Serves one project's worker logs over REST, reading the project from the {project} path segment.
 * Each endpoint builds a fresh LogIndexesWrapper through openWorkerLogIndexes with the lowest log
 * level to include. It then passes the wrapper to a LogServiceUtils helper for listing, detail
 * lookup, counting, export or deletion. Unlike the project service log endpoints, this wrapper
 * also carries the worker log digest indexes for the project. Listing and download have INFO, WARN
 * and ERROR variants. Deletion takes its level from the caller and records a project audit entry
 * after it succeeds.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/** Log service for a project's worker logs. */
@Path("api/projects/{project}/logs/worker")
public class WorkerLogProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/**
	 * INFO gives the full listing; the WARN and ERROR variants differ only in the threshold passed
	 * to openWorkerLogIndexes.
	 */
	@Override
	@Operation(summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = {
			"Logging" })
	public ShortLogResponse<ShortWorkerLog> getAllShortLogs(PublicProjectId project,
			LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	@Override
	@Operation(summary = "Get all worker log warnings and errors", description = "Returns a list of all worker short logs that have at least WARN priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortWorkerLog> getShortLogsWarnings(
			PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openWorkerLogIndexes(ELogLevel.WARN, project));
	}

	@Override
	@Operation(summary = "Get all worker log errors", description = "Returns a list of all worker short logs that have at least ERROR priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortWorkerLog> getShortLogsErrors(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openWorkerLogIndexes(ELogLevel.ERROR, project));
	}

	/**
	 * Finds the entry by timestamp within this project's single index, at the same INFO threshold
	 * as the full listing.
	 */
	@Override
	@Operation(summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = {
			"Logging" })
	public DetailedWorkerLog getDetailedLog(PublicProjectId project, long timestamp)
			throws StorageException {
		return LogServiceUtils.getDetailedLogEntry(
				openWorkerLogIndexes(ELogLevel.INFO, project), timestamp);
	}

	/**
	 * Counts come from obtainFrequencies over the INFO-level wrapper, so they are not cut down to
	 * warnings or errors.
	 */
	@Override
	@Operation(summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project)
			throws StorageException {
		return LogServiceUtils
				.obtainFrequencies(openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	/**
	 * All three download variants use a filename literal with the same text as WORKER_LOG_FILENAME
	 * in WorkerLogGlobalLogService; maxChars goes to createLogDownload unchanged.
	 */
	@Override
	@Operation(summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = {
			"Logging" })
	public Response downloadLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload("MelnevoWorkerLogExport",
				logFilteringParameters, maxChars,
				openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	@Override
	@Operation(summary = "Download worker log warning and errors", description = "Returns a file download of all worker logs that have at least WARN priority.", tags = {
			"Logging" })
	public Response downloadWarningsLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload("MelnevoWorkerLogExport",
				logFilteringParameters, maxChars,
				openWorkerLogIndexes(ELogLevel.WARN, project));
	}

	@Override
	@Operation(summary = "Download worker log errors", description = "Returns a file download of all worker logs that have at least ERROR priority.", tags = {
			"Logging" })
	public Response downloadErrorsLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload("MelnevoWorkerLogExport",
				logFilteringParameters, maxChars,
				openWorkerLogIndexes(ELogLevel.ERROR, project));
	}

	/**
	 * The caller-chosen logLevel, together with the filters, decides which of this project's
	 * entries are removed.
	 */
	@Override
	@Operation(summary = "Delete worker logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = {
			"Logging" })
	public void deleteLogEntries(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, ELogLevel logLevel)
			throws StorageException {
		LogServiceUtils.deleteLogEntries(logFilteringParameters,
				openWorkerLogIndexes(logLevel, project));
		// Runs only after deleteLogEntries returns; a StorageException from the deletion skips the
		// audit entry.
		AuditLogs.projectLogDeletion("worker logs", project);
	}

	/**
	 * Builds the wrapper in three ordered steps: resolve the log index for the project, look up
	 * digests for the resulting project id, then combine both with the threshold.
	 */
	private LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(
			ELogLevel minLogLevel, PublicProjectId projectId)
			throws StorageException {
		// Read once so the index choice and the digest lookup both use the same index layer.
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		// determineIndexForProject receives both a global worker log index getter and a
		// per-project one; its single result is paired with projectId in a one-entry PairList.
		PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> workerLogIndexes = PairList
				.from(projectId, LogServiceUtils.determineIndexForProject(projectId,
						indexLayer,
						layer -> LogServiceUtils.getGlobalWorkerLogIndex(layer),
						(layer, project) -> LogServiceUtils
								.getProjectWorkerLogIndex(layer, project)));

		// extractFirstList on that one-entry list yields just projectId, so digests are fetched
		// for this project only.
		Map<PublicProjectId, WorkerLogDigestIndexBase> workerLogDigestIndexes = LogServiceUtils
				.getDigestIndexesForProjects(indexLayer,
						workerLogIndexes.extractFirstList());

		// The three-argument constructor attaches the digest map next to the log index and the
		// threshold.
		return new LogIndexesWrapper<>(workerLogIndexes, workerLogDigestIndexes,
				minLogLevel);
	}

}
