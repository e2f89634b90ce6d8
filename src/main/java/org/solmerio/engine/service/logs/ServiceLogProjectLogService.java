/*
 * Serves one project's service logs over REST, reading the project from the {project} path
 * segment. Every request builds a fresh LogIndexesWrapper through openServiceLogIndexes and hands
 * it to a LogServiceUtils helper. That helper does the listing, lookup, counting, export or
 * deletion. The wrapper is given the lowest log level the endpoint should include: INFO for the
 * full views, WARN or ERROR for the narrower ones. Deletion takes that level from the caller and
 * records an audit entry once the entries are removed. The only state used is the index layer from
 * the inherited serviceInfo.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/** Log service for a project's service logs. */
@Path("api/projects/{project}/logs/service")
public class ServiceLogProjectLogService extends ApiBase implements
		ProjectLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/**
	 * Opens the wrapper at INFO for the full listing; the WARN and ERROR variants below differ
	 * only in the threshold passed to openServiceLogIndexes.
	 */
	@Override
	@Operation(summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = {
			"Logging" })
	public ShortLogResponse<ShortServiceLog> getAllShortLogs(PublicProjectId project,
			LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openServiceLogIndexes(ELogLevel.INFO, project));
	}

	/**
	 * The WARN threshold is enforced by the wrapper it is passed to, not in this method.
	 */
	@Override
	@Operation(summary = "Get all service log warnings and errors", description = "Returns a list of all service short logs that have at least WARN priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortServiceLog> getShortLogsWarnings(
			PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openServiceLogIndexes(ELogLevel.WARN, project));
	}

	@Override
	@Operation(summary = "Get all service log errors", description = "Returns a list of all service short logs that have at least ERROR priority.", tags = {
			"Logging" })
	public ShortLogResponse<ShortServiceLog> getShortLogsErrors(PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters)
			throws StorageException {
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openServiceLogIndexes(ELogLevel.ERROR, project));
	}

	/**
	 * Finds the entry by its timestamp through a wrapper at the same INFO threshold as the full
	 * listing; the result when no entry matches is decided in getDetailedLogEntry.
	 */
	@Override
	@Operation(summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = {
			"Logging" })
	public DetailedServiceLog getDetailedLog(PublicProjectId project, long timestamp)
			throws StorageException {
		return LogServiceUtils.getDetailedLogEntry(
				openServiceLogIndexes(ELogLevel.INFO, project), timestamp);
	}

	/**
	 * Counts come from obtainFrequencies over the INFO-level wrapper, so they are not cut down to
	 * warnings or errors.
	 */
	@Override
	@Operation(summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project)
			throws StorageException {
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(ELogLevel.INFO, project));
	}

	/**
	 * All three download variants use the same export filename and pass maxChars unchanged to
	 * createLogDownload, which applies any limit.
	 */
	@Override
	@Operation(summary = "Download service logs", description = "Returns a file download of all service logs.", tags = {
			"Logging" })
	public Response downloadLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload("MelnevoServiceLogExport",
				logFilteringParameters, maxChars, openServiceLogIndexes(ELogLevel.INFO, project));
	}

	@Override
	@Operation(summary = "Download service log warning and errors", description = "Returns a file download of all service logs that have at least WARN priority.", tags = {
			"Logging" })
	public Response downloadWarningsLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload("MelnevoServiceLogExport",
				logFilteringParameters, maxChars, openServiceLogIndexes(ELogLevel.WARN, project));
	}

	@Override
	@Operation(summary = "Download service log errors", description = "Returns a file download of all service logs that have at least ERROR priority.", tags = {
			"Logging" })
	public Response downloadErrorsLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars)
			throws StorageException {
		return LogServiceUtils.createLogDownload("MelnevoServiceLogExport",
				logFilteringParameters, maxChars, openServiceLogIndexes(ELogLevel.ERROR, project));
	}

	/**
	 * Unlike the other endpoints, the threshold comes from the caller, so logLevel together with
	 * the filters decides which entries are removed.
	 */
	@Override
	@Operation(summary = "Delete service logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = {
			"Logging" })
	public void deleteLogEntries(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, ELogLevel logLevel)
			throws StorageException {
		LogServiceUtils.deleteLogEntries(logFilteringParameters,
				openServiceLogIndexes(logLevel, project));
		// Runs only after deleteLogEntries returns; if it throws StorageException, no audit entry
		// is written.
		AuditLogs.projectLogDeletion("service logs", project);
	}

	/**
	 * Passes determineIndexForProject both a way to get the global service log index and a way to
	 * get this project's own index. Its single result is paired with the project id in a one-entry
	 * PairList. No digest indexes are supplied, so the wrapper uses the two-argument constructor,
	 * unlike the worker log services.
	 */
	private LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(
			ELogLevel minLogLevel, PublicProjectId project) throws StorageException {
		PairList<PublicProjectId, LogIndexBase<ShortServiceLog, DetailedServiceLog>> serviceLogIndexes = PairList
				.from(project, LogServiceUtils.determineIndexForProject(project,
						serviceInfo.getIndexLayer(),
						indexLayer -> LogServiceUtils.getGlobalServiceLogIndex(indexLayer),
						(indexLayer, proj) -> LogServiceUtils
								.getProjectServiceLogIndex(indexLayer, proj)));

		return new LogIndexesWrapper<>(serviceLogIndexes, minLogLevel);
	}
}
