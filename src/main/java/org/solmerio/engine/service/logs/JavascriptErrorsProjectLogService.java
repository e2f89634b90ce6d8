/*
 * Serves the REST endpoints for one project's JavaScript error logs. Each request resolves the log
 * index for the requested project and hands it to LogServiceUtils, which lists entries, looks up a
 * single entry, counts entries, builds a download or deletes entries. Every endpoint goes through
 * openJavascriptErrorLogIndexes, which builds a fresh LogIndexesWrapper on each call, so no index
 * state is kept between requests. The warnings and errors variants delegate to the unfiltered
 * ones, because the wrapper is always built with the single JavaScript error level.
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
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for getting JavaScript error logs.
 */
@Path("api/projects/{project}/logs/javascript-errors")
public class JavascriptErrorsProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/**
	 * Lists short entries that match the query's filters, read through the wrapper built for the
	 * path's project.
	 */
	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = {
			"Logging" })
	public ShortLogResponse<ShortJavaScriptErrorLog> getAllShortLogs(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters, openJavascriptErrorLogIndexes(project));
	}

	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. A minimum log level can be provided, but the JS logging facilities only log errors in any case. Provided solely for convenient programmatic service access to have a homogeneous API over all logging services.", tags = {
			"Logging" })
	public ShortLogResponse<ShortJavaScriptErrorLog> getShortLogsWarnings(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException {
		// Same result as getAllShortLogs: the wrapper's minimum level is fixed, so a warnings view
		// has nothing extra to select.
		return getAllShortLogs(project, logFilteringParameters);
	}

	@Override
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. A minimum log level can be provided, but the JS logging facilities only log errors in any case. Provided solely for convenient programmatic service access to have a homogeneous API over all logging services.", tags = {
			"Logging" })
	public ShortLogResponse<ShortJavaScriptErrorLog> getShortLogsErrors(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException {
		// Delegates to getAllShortLogs as well, so the unfiltered, warnings and errors list
		// endpoints return the same entries for the same filters.
		return getAllShortLogs(project, logFilteringParameters);
	}

	/**
	 * Resolves one entry by the timestamp taken from the path; how a missing timestamp is reported
	 * is decided by LogServiceUtils.getDetailedLogEntry.
	 */
	@Override
	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for the given timestamp.", tags = {
			"Logging" })
	public DetailedJavaScriptErrorLog getDetailedLog(PublicProjectId project, long timestamp) throws StorageException {
		// The lookup goes through the same wrapper as the list endpoints.
		return LogServiceUtils.getDetailedLogEntry(openJavascriptErrorLogIndexes(project),
				timestamp);
	}

	@Override
	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs.", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		// Counts come from the same wrapper, so they cover only the index that
		// openJavascriptErrorLogIndexes picked for this project.
		return LogServiceUtils.obtainFrequencies(openJavascriptErrorLogIndexes(project));
	}

	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = {
			"Logging" })
	public Response downloadLog(PublicProjectId project, LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		// The first argument is a fixed export file name; maxChars is passed through unchanged and
		// is 0 when the client omits it, because of the interface's default value.
		return LogServiceUtils.createLogDownload("MelnevoJavaScriptErrorLogExport", logFilteringParameters, maxChars,
				openJavascriptErrorLogIndexes(project));
	}

	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. A minimum log level can be provided, but the JS logging facilities only log errors in any case. Provided solely for convenient programmatic service access to have a homogeneous API over all logging services.", tags = {
			"Logging" })
	public Response downloadWarningsLog(PublicProjectId project, LogFilteringParameters logFilteringParameters,
			int maxChars) throws StorageException {
		// Returns the same file as downloadLog, for the same reason that the list variants share
		// one result.
		return downloadLog(project, logFilteringParameters, maxChars);
	}

	@Override
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. A minimum log level can be provided, but the JS logging facilities only log errors in any case. Provided solely for convenient programmatic service access to have a homogeneous API over all logging services.", tags = {
			"Logging" })
	public Response downloadErrorsLog(PublicProjectId project, LogFilteringParameters logFilteringParameters,
			int maxChars) throws StorageException {
		// Also delegates to downloadLog, so all three download paths yield identical content for
		// identical parameters.
		return downloadLog(project, logFilteringParameters, maxChars);
	}

	@Override
	@Operation(summary = "Delete JS error logs", description = DELETE_LOG_ENTRIES_DESCRIPTION, tags = {
			"Logging" })
	public void deleteLogEntries(PublicProjectId project, LogFilteringParameters logFilteringParameters,
			ELogLevel logLevel) throws StorageException {
		// Deletion uses the same wrapper as the read endpoints, so it can only remove entries from
		// the index chosen for this project.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openJavascriptErrorLogIndexes(project));
		// The audit record is written only after the delete call returns; if that call throws
		// StorageException, no deletion is audited.
		AuditLogs.projectLogDeletion("JS error logs", project);
	}

	/**
	 * Builds the wrapper. determineIndexForProject receives one getter for the global JS error
	 * index and one for a per-project index and returns the index to use for the given project.
	 * The result is paired with the project id through PairList.from.
	 */
	private LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes(
			PublicProjectId project) throws StorageException {
		// The minimum level is taken from JavaScriptErrorIndex.JS_LOG_LEVEL rather than from any
		// request parameter.
		return new LogIndexesWrapper<>(PairList.from(project, LogServiceUtils.determineIndexForProject(project,
				serviceInfo.getIndexLayer(),
				indexLayer -> LogServiceUtils.getGlobalJavaScriptErrorLogIndex(indexLayer),
				(IndexLayer indexLayer, PublicProjectId publicProjectId) -> LogServiceUtils
						.getProjectJavaScriptErrorLogIndex(indexLayer, publicProjectId))),
				JavaScriptErrorIndex.JS_LOG_LEVEL);
	}

}
