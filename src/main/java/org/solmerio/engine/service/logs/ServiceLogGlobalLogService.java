/*
 * Serves the server-wide service log REST endpoints under a fixed path that has no project
 * segment. Each request calls openServiceLogIndexes, which gathers all service log indexes with
 * their project ids and wraps them with a minimum log level. The level each endpoint passes (INFO,
 * WARN or ERROR) is the only difference between the plain, warnings and errors variants.
 * LogServiceUtils then uses the wrapper to list, look up, count, download or delete entries.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for getting the global service logs.
 */
@Path("api/logs/service")
public class ServiceLogGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/** File name for downloading the service logs. */
	static final String SERVICE_LOG_FILENAME = "MelnevoServiceLogExport";

	/**
	 * Uses INFO as the minimum level, so INFO, WARN and ERROR entries are all eligible before the
	 * filters apply.
	 */
	@Override
	@Operation(summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = {
			"Logging" })
	public ShortLogResponse<ShortServiceLog> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openServiceLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get all service log warnings and errors", description = "Returns a list of all service short logs that have at least WARN priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortServiceLog> getShortLogsWarnings(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// A WARN minimum drops INFO entries and keeps WARN and ERROR.
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openServiceLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get all service log errors", description = "Returns a list of all service short logs that have at least ERROR priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortServiceLog> getShortLogsErrors(LogFilteringParameters logFilteringParameters)
			throws StorageException {
		// An ERROR minimum keeps only entries at ERROR level or above.
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openServiceLogIndexes(ELogLevel.ERROR, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = {
			"Logging" })
	public DetailedServiceLog getDetailedLog(long timestamp) throws StorageException {
		// Looked up in the INFO-level wrapper, so an entry at any of the three levels can be found
		// by its timestamp.
		return LogServiceUtils.getDetailedLogEntry(
				openServiceLogIndexes(ELogLevel.INFO, getIndexLayer()), timestamp);
	}

	@Override
	@Operation(summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Computed over the INFO wrapper so that all three levels appear in the counts.
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download service logs", description = "Returns a file download of all service logs.", tags = {
			"Logging" })
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// All three downloads share SERVICE_LOG_FILENAME; only the minimum level passed to the
		// wrapper differs.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, logFilteringParameters, maxChars,
				openServiceLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download service log warning and errors", description = "Returns a file download of all service logs that have at least WARN priority.", tags = {
			"Logging" })
	public Response downloadWarningsLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// WARN minimum, so the file leaves out INFO entries.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, logFilteringParameters, maxChars,
				openServiceLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download service log errors", description = "Returns a file download of all service logs that have at least ERROR priority.", tags = {
			"Logging" })
	public Response downloadErrorsLog(@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// ERROR minimum, so the file holds only error-level entries.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, logFilteringParameters, maxChars,
				openServiceLogIndexes(ELogLevel.ERROR, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Delete service logs", description = "Deletes all log entries that match the applied filters.", tags = {
			"Logging" })
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters, ELogLevel logLevel)
			throws StorageException {
		// The client-supplied level becomes the wrapper's minimum level, so only entries at or
		// above it that also match the filters are deleted.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openServiceLogIndexes(logLevel, getIndexLayer()));
		// The audit entry is recorded only if the deletion returns without an exception.
		AuditLogs.globalLogDeletion("service logs");
	}

	/**
	 * Opens all service log indexes, wrapped for access with the given minimum log level.
	 *
	 * @param minLogLevel
	 *            filters out all entries with a lower log level. Use, for example, {@link ELogLevel#WARN} to
	 *            remove all INFO logs.
	 */
	public static LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(ELogLevel minLogLevel,
			IndexLayer indexLayer) throws StorageException {
		// Holds pairs that link a project id to a service log index, as returned by
		// getAllServiceLogIndexes.
		PairList<PublicProjectId, LogIndexBase<ShortServiceLog, DetailedServiceLog>> allServiceLogIndexes = LogServiceUtils
				.getAllServiceLogIndexes(indexLayer);
		// The index list is collected again on every call, so no wrapper or index list is cached
		// between requests.
		return new LogIndexesWrapper<>(allServiceLogIndexes, minLogLevel);
	}
}
