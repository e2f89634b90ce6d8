/*
 * Serves the server-wide JavaScript error log under api/logs/javascript-errors. Every endpoint
 * opens all JavaScript error indexes through openJavascriptErrorLogIndexes, which always uses the
 * fixed JavaScriptErrorIndex.JS_LOG_LEVEL, and hands the wrapper to a LogServiceUtils helper.
 * Because that level never varies, the warnings and errors list and download endpoints delegate to
 * getAllShortLogs and downloadLog, keeping the same API shape as the other log services. Unlike
 * the interaction services, detailed entries are served by timestamp.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;

/**
 * Implements the same GlobalLogServiceApi contract as the interaction log service, so clients use
 * one request shape for both; JAVASCRIPT_ERRORS_LOG_FILENAME names every download here.
 */
@Path("api/logs/javascript-errors")
public class JavascriptErrorsGlobalLogService extends ApiBase implements
		GlobalLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** The name for the JS Error log file which is returned in downloads. */
	/* package */ static final String JAVASCRIPT_ERRORS_LOG_FILENAME = "MelnevoJavaScriptErrorLogExport";

	/**
	 * No level is chosen in this method; the minimum is fixed inside
	 * openJavascriptErrorLogIndexes.
	 */
	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = { "Logging" })
	public ShortLogResponse<ShortJavaScriptErrorLog> getAllShortLogs(
			LogFilteringParameters logFilters) throws StorageException {
		// Indexes are opened anew on every call from the IndexLayer given by getIndexLayer().
		return LogServiceUtils.getShortLogs(logFilters,
				openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. A minimum log level can be provided, but the JS logging facilities only log errors in any case. Provided solely for convenient programmatic service access to have a homogeneous API over all logging services.", tags = { "Logging" })
	public ShortLogResponse<ShortJavaScriptErrorLog> getShortLogsWarnings(
			LogFilteringParameters logFilters) throws StorageException {
		// Delegates to getAllShortLogs, so for the same filters this returns exactly the same
		// entries.
		return getAllShortLogs(logFilters);
	}

	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. A minimum log level can be provided, but the JS logging facilities only log errors in any case. Provided solely for convenient programmatic service access to have a homogeneous API over all logging services.", tags = { "Logging" })
	public ShortLogResponse<ShortJavaScriptErrorLog> getShortLogsErrors(
			LogFilteringParameters logFilters) throws StorageException {
		// Also delegates to getAllShortLogs; warnings, errors and full listing are identical for
		// this log.
		return getAllShortLogs(logFilters);
	}

	@Override
	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for the given timestamp.", tags = { "Logging" })
	public DetailedJavaScriptErrorLog getDetailedLog(long timestamp)
			throws StorageException {
		// Looks up one entry by timestamp across all opened JavaScript error indexes; the search
		// and the case of no matching entry are handled inside getDetailedLogEntry.
		return LogServiceUtils.getDetailedLogEntry(
				openJavascriptErrorLogIndexes(getIndexLayer()), timestamp);
	}

	@Override
	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs.", tags = { "Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies()
			throws StorageException {
		// Counts come from the same fixed-level wrapper as every other endpoint here.
		return LogServiceUtils
				.obtainFrequencies(openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = { "Logging" })
	public Response downloadLog(
			@BeanParam LogFilteringParameters logFilters,
			int maxChars) throws StorageException {
		// maxChars defaults to 0 from the query parameter and is passed unchanged to
		// createLogDownload.
		return LogServiceUtils.createLogDownload(JAVASCRIPT_ERRORS_LOG_FILENAME, logFilters,
				maxChars, openJavascriptErrorLogIndexes(getIndexLayer()));
	}

	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. A minimum log level can be provided, but the JS logging facilities only log errors in any case. Provided solely for convenient programmatic service access to have a homogeneous API over all logging services.", tags = { "Logging" })
	public Response downloadWarningsLog(
			@BeanParam LogFilteringParameters logFilters,
			int maxChars) throws StorageException {
		// Delegates to downloadLog, so the file is the same as the full download for the same
		// filters and maxChars.
		return downloadLog(logFilters, maxChars);
	}

	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. A minimum log level can be provided, but the JS logging facilities only log errors in any case. Provided solely for convenient programmatic service access to have a homogeneous API over all logging services.", tags = { "Logging" })
	public Response downloadErrorsLog(
			@BeanParam LogFilteringParameters logFilters,
			int maxChars) throws StorageException {
		// Also delegates to downloadLog; the three download endpoints return the same file.
		return downloadLog(logFilters, maxChars);
	}

	@Override
	@Operation(summary = "Delete JS error logs", description = DELETE_LOG_ENTRIES_DESCRIPTION, tags = { "Logging" })
	public void deleteLogEntries(
			LogFilteringParameters logFilters,
			ELogLevel logLevel)
					throws StorageException {
		// Indexes are opened at JS_LOG_LEVEL as in every other endpoint here, so the requested
		// logLevel does not change which indexes are opened; the filters decide which entries are
		// removed.
		LogServiceUtils.deleteLogEntries(logFilters,
				openJavascriptErrorLogIndexes(getIndexLayer()));
		// Audit entry is written only after deletion returns without an exception.
		AuditLogs.globalLogDeletion("JS error logs");
	}

	/** Opens all JavaScript error log indexes. */
	public static LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes(
			IndexLayer indexLayer) throws StorageException {

		// getAllJavaScriptErrorLogIndexes supplies the collected index pairs, and JS_LOG_LEVEL is
		// used as the minimum level instead of a value from the caller.
		return new LogIndexesWrapper<>(
				LogServiceUtils.getAllJavaScriptErrorLogIndexes(indexLayer),
				JavaScriptErrorIndex.JS_LOG_LEVEL);
	}
}
