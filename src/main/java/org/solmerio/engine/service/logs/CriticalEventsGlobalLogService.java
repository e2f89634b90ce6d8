/*
 * Exposes the server-wide critical event logs: short-entry listings at three minimum levels, one
 * detailed entry, level frequencies, file downloads and deletion. Each endpoint opens index
 * wrappers at a minimum log level and passes them, with the request's filter parameters, to
 * LogServiceUtils, which does the reading, counting, export or deletion. Service and worker
 * critical event indexes are fetched separately. For listings, downloads and deletion they are
 * joined into one wrapper by openEventLogIndexes. The detail lookup uses only service indexes, and
 * the frequency endpoint counts each kind separately and merges the results position by position.
 * Deletion is followed by an audit log entry.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Web Service for obtaining critical event logs for the service-global log
 * indexes.
 */
@Path("api/logs/critical-events")
public class CriticalEventsGlobalLogService extends ApiBase implements
		GlobalLogServiceApi<ShortLogEntryBase, DetailedServiceLog> {

	/** The name of the critical event log download file. */
	/* package */ static final String CRITICAL_EVENT_LOG_FILENAME = "CriticalEventMelnevoLogExport";

	/** {@inheritDoc} */
	@Operation(summary = "Get all critical event logs", description = "Returns a list of all critical event short logs.", tags = {
			"Logging" })
	@Override
	public ShortLogResponse<ShortLogEntryBase> getAllShortLogs(LogFilteringParameters logFilteringParameters)
			throws StorageException {

		// INFO is passed as the minimum level, so entries at INFO and above are included; the WARN
		// and ERROR variants below differ only in this argument.
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openEventLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all critical event log warnings and errors", description = "Returns a list of all critical event short logs that have at least WARN priority.", tags = {
			"Logging" })
	@Override
	public ShortLogResponse<ShortLogEntryBase> getShortLogsWarnings(
			LogFilteringParameters logFilteringParameters) throws StorageException {

		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openEventLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all critical event log errors", description = "Returns a list of all critical event short logs that have at least ERROR priority.", tags = {
			"Logging" })
	@Override
	public ShortLogResponse<ShortLogEntryBase> getShortLogsErrors(LogFilteringParameters logFilteringParameters)
			throws StorageException {

		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openEventLogIndexes(ELogLevel.ERROR, getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get critical event detail log", description = "Returns the detailed critical event log entry for the given timestamp.", tags = {
			"Logging" })
	@Override
	public DetailedServiceLog getDetailedLog(long timestamp) throws StorageException {

		// Only service log indexes are searched here, so an entry stored in a worker log index is
		// not found. The wrapper's detailed type already matches the DetailedServiceLog return
		// type, so no cast is needed.
		return LogServiceUtils
				.getDetailedLogEntry(openEventServiceLogIndexes(ELogLevel.INFO, getIndexLayer()), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get critical event log frequencies", description = "Returns the frequencies of the various critical event log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Service logs
		List<ProjectLogLevelFrequencies> serviceLogFrequencies = LogServiceUtils
				.obtainFrequencies(openEventServiceLogIndexes(ELogLevel.INFO, getIndexLayer()));

		// Worker logs
		List<ProjectLogLevelFrequencies> workerLogFrequencies = LogServiceUtils
				.obtainFrequencies(openEventWorkerLogIndexes(ELogLevel.INFO, getIndexLayer()));

		// Merge them
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		// Entries are paired by index, so both lists must hold the same projects in the same
		// order, e.g. service [A, B] and worker [A', B'] give [merge(A, A'), merge(B, B')]. The
		// result has the service list's length, and a shorter worker list would make get(i) throw
		// IndexOutOfBoundsException.
		for (int i = 0; i < serviceLogFrequencies.size(); i++) {
			result.add(ProjectLogLevelFrequencies.merge(serviceLogFrequencies.get(i),
					workerLogFrequencies.get(i)));
		}

		return result;
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download critical event logs", description = "Returns a file download of all critical event logs.", tags = {
			"Logging" })
	@Override
	public Response downloadLog(@BeanParam LogFilteringParameters logFilteringParameters,
			int maxChars) throws StorageException {

		// Downloads share this file name constant with the project service; the INFO, WARN and
		// ERROR variants differ only in the minimum level.
		return LogServiceUtils.createLogDownload(CRITICAL_EVENT_LOG_FILENAME, logFilteringParameters, maxChars,
				openEventLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download critical event log warning and errors", description = "Returns a file download of all critical event logs that have at least WARN priority.", tags = {
			"Logging" })
	@Override
	public Response downloadWarningsLog(
			@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
					throws StorageException {

		return LogServiceUtils.createLogDownload(CRITICAL_EVENT_LOG_FILENAME, logFilteringParameters, maxChars,
				openEventLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download critical event log errors", description = "Returns a file download of all critical event logs that have at least ERROR priority.", tags = {
			"Logging" })
	@Override
	public Response downloadErrorsLog(
			@BeanParam LogFilteringParameters logFilteringParameters, int maxChars)
					throws StorageException {

		return LogServiceUtils.createLogDownload(CRITICAL_EVENT_LOG_FILENAME, logFilteringParameters, maxChars,
				openEventLogIndexes(ELogLevel.ERROR, getIndexLayer()));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Delete critical event logs", description = "Deletes all log entries that match the applied filters.", tags = {
			"Logging" })
	@Override
	public void deleteLogEntries(LogFilteringParameters logFilteringParameters, ELogLevel logLevel)
			throws StorageException {

		// The caller chooses the minimum level for deletion, and the joined service and worker
		// indexes are passed, so entries of both kinds are handed to the deletion.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openEventLogIndexes(logLevel, getIndexLayer()));

		// Auditing runs only after deleteLogEntries returns; a StorageException from it skips the
		// audit entry.
		AuditLogs.globalLogDeletion("critical event logs");
	}

	/**
	 * Creates indexes wrapper for accessing all global critical event logs at
	 * given level.
	 */
	private static LogIndexesWrapper<ShortCriticalEventLog, DetailedServiceLog> openEventServiceLogIndexes(
			ELogLevel minLogLevel, IndexLayer indexLayer) throws StorageException {
		// Wraps every critical event service log index that LogServiceUtils finds on the index
		// layer, paired with its project id and filtered at the given minimum level.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllCriticalEventLogIndexes(indexLayer), minLogLevel);
	}

	/**
	 * Creates indexes wrapper for accessing all global critical event worker
	 * logs at given level.
	 */
	private static LogIndexesWrapper<CriticalEventShortWorkerLog, DetailedWorkerLog> openEventWorkerLogIndexes(
			ELogLevel minLogLevel,
			IndexLayer indexLayer) throws StorageException {
		// Worker indexes arrive as project id and index pairs. The method is static, like its
		// service counterpart, so that the public static combined opener can call it.
		PairList<PublicProjectId, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> allWorkerLogIndexes = LogServiceUtils
				.getAllCriticalWorkerLogIndexes(indexLayer);
		return new LogIndexesWrapper<>(allWorkerLogIndexes, minLogLevel);
	}

	/**
	 * Creates indexes wrapper for accessing all (service and worker) global
	 * log indexes for critical event logs.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> openEventLogIndexes(
			ELogLevel minLogLevel,
			IndexLayer indexLayer) throws StorageException {

		// These casts are unchecked because of erasure. No runtime check happens here, the
		// caller-chosen type arguments are not verified, and a mismatch would only surface as a
		// ClassCastException where entries are used as those types.
		@SuppressWarnings("unchecked")
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> serviceLogIndexes =
				(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventServiceLogIndexes(
						minLogLevel, indexLayer);

		@SuppressWarnings("unchecked")
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> workerLogIndexes =
				(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventWorkerLogIndexes(
						minLogLevel, indexLayer);

		// The service pairs come first and the worker pairs are appended after them, so a project
		// with both kinds of index appears twice.
		PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes =
				serviceLogIndexes.getAllProjectsAndIndexes();
		allProjectsAndIndexes.addAll(workerLogIndexes.getAllProjectsAndIndexes());

		// A new wrapper is built over the joined list with the same minimum level, so both index
		// kinds are filtered alike.
		return new LogIndexesWrapper<>(allProjectsAndIndexes, minLogLevel);
	}

}
