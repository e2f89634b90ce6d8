/*
 * Serves worker logs across all projects over REST, with no project path segment. Each endpoint
 * builds a LogIndexesWrapper through the static openWorkerLogIndexes. It passes the inherited
 * index layer and the lowest level to include, then delegates to a LogServiceUtils helper for
 * listing, detail lookup, counting, export or deletion. The wrapper joins worker log indexes,
 * keyed by project id, with the digest indexes of those same projects. Listing and download have
 * INFO, WARN and ERROR variants. Deletion takes its level from the caller and writes a global
 * audit entry afterwards.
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

/** Log service for global worker logs. */
@Path("api/logs/worker")
public class WorkerLogGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/** Filename of worker log download file */
	static final String WORKER_LOG_FILENAME = "MelnevoWorkerLogExport";

	/**
	 * INFO gives the full listing; the WARN and ERROR variants below differ only in the level
	 * passed to openWorkerLogIndexes.
	 */
	@Override
	@Operation(summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = {
			"Logging" })
	public ShortLogResponse<ShortWorkerLog> getAllShortLogs(
			LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openWorkerLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get all worker log warnings and errors", description = "Returns a list of all worker short logs that have at least WARN priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortWorkerLog> getShortLogsWarnings(
			LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openWorkerLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get all worker log errors", description = "Returns a list of all worker short logs that have at least ERROR priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortWorkerLog> getShortLogsErrors(
			LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openWorkerLogIndexes(ELogLevel.ERROR, getIndexLayer()));
	}

	/**
	 * The timestamp is the only key, and the lookup runs over the worker log indexes of all
	 * collected projects at once rather than one project.
	 */
	@Override
	@Operation(summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = {
			"Logging" })
	public DetailedWorkerLog getDetailedLog(long timestamp)
			throws StorageException {
		return LogServiceUtils.getDetailedLogEntry(
				openWorkerLogIndexes(ELogLevel.INFO, getIndexLayer()), timestamp);
	}

	/**
	 * Counts come from obtainFrequencies over the INFO-level wrapper spanning every collected
	 * worker log index.
	 */
	@Override
	@Operation(summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies()
			throws StorageException {
		return LogServiceUtils
				.obtainFrequencies(openWorkerLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	/**
	 * All three downloads share WORKER_LOG_FILENAME and pass maxChars unchanged to
	 * createLogDownload.
	 */
	@Override
	@Operation(summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = {
			"Logging" })
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters,
			int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME,
				logFilteringParameters, maxChars,
				openWorkerLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download worker log warning and errors", description = "Returns a file download of all worker logs that have at least WARN priority.", tags = {
			"Logging" })
	public Response downloadWarningsLog(@BeanParam LogFilteringParameters logFilteringParameters,
			int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME,
				logFilteringParameters, maxChars,
				openWorkerLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download worker log errors", description = "Returns a file download of all worker logs that have at least ERROR priority.", tags = {
			"Logging" })
	public Response downloadErrorsLog(@BeanParam LogFilteringParameters logFilteringParameters,
			int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME,
				logFilteringParameters, maxChars,
				openWorkerLogIndexes(ELogLevel.ERROR, getIndexLayer()));
	}

	/**
	 * The caller-chosen logLevel, together with the filters, sets which entries are removed,
	 * across all collected projects.
	 */
	@Override
	@Operation(summary = "Delete worker logs", description = "Deletes all log entries that match the applied filters.", tags = {
			"Logging" })
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters,
			ELogLevel logLevel)
			throws StorageException {
		LogServiceUtils.deleteLogEntries(logFilteringParameters,
				openWorkerLogIndexes(logLevel, getIndexLayer()));
		// Reached only if deleteLogEntries returned without throwing; the audit entry names no
		// project because the deletion is not limited to one.
		AuditLogs.globalLogDeletion("worker logs");
	}

	/** Returns the {@link LogIndexesWrapper} for retrieving all worker logs. */
	public static LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(
			ELogLevel minLogLevel, IndexLayer indexLayer) throws StorageException {
		// Being static and taking the index layer as a parameter, this needs no instance of the
		// service; it first collects worker log indexes paired with their project ids.
		PairList<PublicProjectId, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> workerLogIndexes = LogServiceUtils
				.getAllWorkerLogIndexes(indexLayer);
		// The digest lookup uses the project ids from the first elements of those pairs, so it
		// must come after the index collection; both steps read the same indexLayer.
		Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes = LogServiceUtils
				.getDigestIndexesForProjects(indexLayer, workerLogIndexes.extractFirstList());

		// The three-argument constructor carries the digest indexes alongside the log indexes and
		// the threshold.
		return new LogIndexesWrapper<>(workerLogIndexes, digestIndexes, minLogLevel);
	}

}
