/*
 * Serves the server-wide interaction log under api/logs/interaction. Each endpoint picks a minimum
 * log level and opens every interaction log index at that level through openInteractionLogIndexes.
 * It then hands the resulting LogIndexesWrapper to a LogServiceUtils helper for listing, counting,
 * downloading or deleting. No state is kept between calls: each request opens the indexes afresh
 * from the IndexLayer returned by getIndexLayer(). Detailed entries are not served, and
 * INTERACTION_LOG_FILENAME is package-visible so the per-project service names its downloads the
 * same way.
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

/**
 * Provides commands for managing and obtaining application-wide interaction
 * logs.
 */
@Path("api/logs/interaction")
@SuppressWarnings("deprecation")
public class InteractionLogGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortInteractionLog, DetailedWorkerLog> {

	/** The name for the interaction log file which is returned in downloads. */
	/* package */ static final String INTERACTION_LOG_FILENAME = "MelnevoInteractionLogExport";

	/**
	 * Lists entries with INFO as the minimum level; the warnings and errors variants below follow
	 * the same path and differ only in the level passed to openInteractionLogIndexes.
	 */
	@Override
	@Operation(summary = "Get all interaction logs", description = "Returns a list of all interaction short logs.", tags = { "Logging" })
	public ShortLogResponse<ShortInteractionLog> getAllShortLogs(
			LogFilteringParameters logFilters) throws StorageException {
		// The level threshold goes to the wrapper, while the request's own filters are passed
		// separately to getShortLogs.
		return LogServiceUtils.getShortLogs(logFilters,
				openInteractionLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get all interaction log warnings and errors", description = "Returns a list of all interaction short logs that have at least WARN priority.", tags = { "Logging" })
	public ShortLogResponse<ShortInteractionLog> getShortLogsWarnings(
			LogFilteringParameters logFilters) throws StorageException {
		// WARN as the minimum, so the result covers warnings and errors, as the operation
		// description states.
		return LogServiceUtils.getShortLogs(logFilters,
				openInteractionLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get all interaction log errors", description = "Returns a list of all interaction short logs that have at least ERROR priority.", tags = { "Logging" })
	public ShortLogResponse<ShortInteractionLog> getShortLogsErrors(
			LogFilteringParameters logFilters) throws StorageException {
		// ERROR as the minimum, so only error entries are listed.
		return LogServiceUtils.getShortLogs(logFilters,
				openInteractionLogIndexes(ELogLevel.ERROR, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get interaction detail log", description = "Returns the detailed interaction log entry for the given timestamp.", tags = {
			"Logging" })
	public DetailedWorkerLog getDetailedLog(long timestamp)
			throws StorageException {
		// Always throws, for any timestamp, and JAX-RS answers BadRequestException with a 400
		// response; no index is opened, so no StorageException can come from here.
		throw new BadRequestException(
				"Loading detailed entries is not implemented for interaction logs.");
	}

	@Override
	@Operation(summary = "Get interaction log frequencies", description = "Returns the frequencies of the various interaction log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies()
			throws StorageException {
		// Counts come from indexes opened at INFO, the same threshold used by getAllShortLogs and
		// downloadLog.
		return LogServiceUtils.obtainFrequencies(
				openInteractionLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download interaction logs", description = "Returns a file download of all interaction logs.", tags = {
			"Logging" })
	public Response downloadLog(
			@BeanParam LogFilteringParameters logFilters,
			int maxChars) throws StorageException {
		// maxChars arrives from the query parameter with a default of 0, and createLogDownload
		// decides how it limits the file.
		return LogServiceUtils.createLogDownload(INTERACTION_LOG_FILENAME,
				logFilters, maxChars,
				openInteractionLogIndexes(ELogLevel.INFO, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download interaction log warning and errors", description = "Returns a file download of all interaction logs that have at least WARN priority.", tags = {
			"Logging" })
	public Response downloadWarningsLog(
			@BeanParam LogFilteringParameters logFilters,
			int maxChars) throws StorageException {
		// Same download with WARN as the minimum level.
		return LogServiceUtils.createLogDownload(INTERACTION_LOG_FILENAME,
				logFilters, maxChars,
				openInteractionLogIndexes(ELogLevel.WARN, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download interaction log errors", description = "Returns a file download of all interaction logs that have at least ERROR priority.", tags = {
			"Logging" })
	public Response downloadErrorsLog(
			@BeanParam LogFilteringParameters logFilters,
			int maxChars) throws StorageException {
		// Same download with ERROR as the minimum level.
		return LogServiceUtils.createLogDownload(INTERACTION_LOG_FILENAME,
				logFilters, maxChars,
				openInteractionLogIndexes(ELogLevel.ERROR, getIndexLayer()));
	}

	@Override
	@Operation(summary = "Delete interaction logs", description = DELETE_LOG_ENTRIES_DESCRIPTION, tags = {
			"Logging" })
	public void deleteLogEntries(
			LogFilteringParameters logFilters,
			ELogLevel logLevel) throws StorageException {
		// The level used for deletion is taken directly from the level query parameter, so the
		// caller chooses the threshold at which indexes are opened.
		LogServiceUtils.deleteLogEntries(logFilters,
				openInteractionLogIndexes(logLevel, getIndexLayer()));
		// The audit entry is written only after deleteLogEntries returns; if deletion throws
		// StorageException, no audit record is made.
		AuditLogs.globalLogDeletion("interaction logs");
	}

	/** Open the global interaction log index. */
	public static LogIndexesWrapper<ShortInteractionLog, DetailedWorkerLog> openInteractionLogIndexes(
			ELogLevel minLogLevel, IndexLayer indexLayer)
					throws StorageException {
		// Collects every interaction log index, each paired with the PublicProjectId it belongs
		// to.
		PairList<PublicProjectId, LogIndexBase<ShortInteractionLog, DetailedWorkerLog>> allWorkerLogIndexes = LogServiceUtils
				.getAllInteractionLogIndexes(indexLayer);

		// All collected indexes are presented as one source, with minLogLevel handed to the
		// wrapper unchanged.
		return new LogIndexesWrapper<>(allWorkerLogIndexes, minLogLevel);
	}
}
