/*
 * Exposes the critical event logs of the project named in the request path: short-entry listings
 * at three minimum levels, one detailed entry, level frequencies, downloads and deletion. Every
 * endpoint builds its indexes through openEventLogIndexes. That method asks LogServiceUtils for
 * the service index and the worker index chosen for the project and joins them into one wrapper at
 * the requested minimum level. LogServiceUtils then does the reading, counting, export or
 * deletion, and deletion is followed by a project audit log entry.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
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
 * Web Service for obtaining critical event logs for the per-project log
 * indexes.
 */
@Path("api/projects/{project}/logs/critical-events")
public class CriticalEventsProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortLogEntryBase, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Operation(summary = "Get all critical event logs", description = "Returns a list of all critical event short logs.", tags = {
			"Logging" })
	@Override
	public ShortLogResponse<ShortLogEntryBase> getAllShortLogs(
			PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters)
					throws StorageException {

		// The minimum level is INFO here and WARN and ERROR in the two methods below; otherwise
		// the three listings are identical.
		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openEventLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all critical event log warnings and errors", description = "Returns a list of all critical event short logs that have at least WARN priority.", tags = {
			"Logging" })
	@Override
	public ShortLogResponse<ShortLogEntryBase> getShortLogsWarnings(
			PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters)
					throws StorageException {

		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openEventLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all critical event log errors", description = "Returns a list of all critical event short logs that have at least ERROR priority.", tags = {
			"Logging" })
	@Override
	public ShortLogResponse<ShortLogEntryBase> getShortLogsErrors(
			PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters)
					throws StorageException {

		return LogServiceUtils.getShortLogs(logFilteringParameters,
				openEventLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get critical event detail log", description = "Returns the detailed critical event log entry for the given timestamp.", tags = {
			"Logging" })
	@Override
	public DetailedServiceLog getDetailedLog(PublicProjectId project, long timestamp)
			throws StorageException {

		// Unlike the server-wide detail lookup, this one searches the combined wrapper, so worker
		// indexes are searched too. The returned entry is cast to the declared return type.
		return (DetailedServiceLog) LogServiceUtils
				.getDetailedLogEntry(openEventLogIndexes(ELogLevel.INFO, project), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get critical event log frequencies", description = "Returns the frequencies of the various critical event log types (i.e. INFO/WARN/ERROR).", tags = {
			"Logging" })
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies(PublicProjectId project) throws StorageException {
		// Service and worker indexes are counted through one wrapper, so no position-wise merge is
		// needed as in the server-wide service.
		return LogServiceUtils
				.obtainFrequencies(openEventLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download critical event logs", description = "Returns a file download of all critical event logs.", tags = {
			"Logging" })
	@Override
	public Response downloadLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars) throws StorageException {

		// Reuses the server-wide file name, so project and global downloads share one base name.
		// The constant is package-private, which this class can reach because both classes are in
		// the same package.
		return LogServiceUtils.createLogDownload(CriticalEventsGlobalLogService.CRITICAL_EVENT_LOG_FILENAME,
				logFilteringParameters, maxChars, openEventLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download critical event log warning and errors", description = "Returns a file download of all critical event logs that have at least WARN priority.", tags = {
			"Logging" })
	@Override
	public Response downloadWarningsLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars) throws StorageException {
		return LogServiceUtils.createLogDownload(CriticalEventsGlobalLogService.CRITICAL_EVENT_LOG_FILENAME,
				logFilteringParameters, maxChars,
				openEventLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download critical event log errors", description = "Returns a file download of all critical event logs that have at least ERROR priority.", tags = {
			"Logging" })
	@Override
	public Response downloadErrorsLog(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, int maxChars) throws StorageException {
		return LogServiceUtils.createLogDownload(CriticalEventsGlobalLogService.CRITICAL_EVENT_LOG_FILENAME,
				logFilteringParameters, maxChars,
				openEventLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Delete critical event logs", description = "Deletes all log entries in the specified project that match the applied filters.", tags = {
			"Logging" })
	@Override
	public void deleteLogEntries(PublicProjectId project,
			LogFilteringParameters logFilteringParameters, ELogLevel logLevel) throws StorageException {

		// Deletion uses the caller-given level and the joined indexes chosen for the project, so
		// service and worker entries alike are handed over.
		LogServiceUtils.deleteLogEntries(logFilteringParameters, openEventLogIndexes(logLevel, project));

		// The audit entry names the project and is written only if the deletion did not throw.
		AuditLogs.projectLogDeletion("critical event logs", project);
	}

	/**
	 * Returns (non-{@code null}) log indexes wrapper for accessing the given
	 * project's and only this project's logs, if the project is a local project,
	 * or all server-global log indexes for global projects.
	 */
	private LogIndexesWrapper<ShortCriticalEventLog, DetailedServiceLog> openEventServiceLogIndexes(
			ELogLevel minLogLevel,
			PublicProjectId project) throws StorageException {
		// The wrapper holds a single pair: the project id and the index returned by
		// determineIndexForProject. That call receives both a global lookup and a per-project
		// lookup and picks one for this project.
		return new LogIndexesWrapper<>(
				PairList.from(project,
						LogServiceUtils.determineIndexForProject(project, serviceInfo.getIndexLayer(),
								LogServiceUtils::getGlobalCriticalEventLogIndex,
								LogServiceUtils::getProjectCriticalEventLogIndex)),
				minLogLevel);
	}

	/**
	 * Returns (non-{@code null}) log indexes wrapper for accessing the given
	 * project's and only this project's worker logs, if the project is a local
	 * project, or all global worker log indexes for global projects.
	 */
	private LogIndexesWrapper<CriticalEventShortWorkerLog, DetailedWorkerLog> openEventWorkerLogIndexes(
			ELogLevel minLogLevel,
			PublicProjectId project) throws StorageException {
		// Mirrors the service version with the worker lookups; because both produce the same
		// shape, openEventLogIndexes can join their pair lists.
		return new LogIndexesWrapper<>(PairList.from(project,
				LogServiceUtils.determineIndexForProject(project, serviceInfo.getIndexLayer(),
						LogServiceUtils::getGlobalCriticalEventWorkerLogIndex,
						LogServiceUtils::getProjectCriticalEventWorkerLogIndex)),
				minLogLevel);
	}

	/**
	 * Returns log indexes wrapper for accessing all (service and worker) log
	 * indexes for critical event logs of a project.
	 */
	private <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> openEventLogIndexes(
			ELogLevel minLogLevel,
			PublicProjectId project) throws StorageException {
		// These casts are unchecked, as in the server-wide opener: erasure means nothing is
		// checked at runtime, and the caller's type arguments are not verified against the wrapped
		// indexes.
		@SuppressWarnings("unchecked")
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> serviceLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventServiceLogIndexes(
				minLogLevel, project);
		@SuppressWarnings("unchecked")
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> workerLogIndexes = (LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>) openEventWorkerLogIndexes(
				minLogLevel, project);

		// The service pair comes first and the worker pair follows, both under the same project
		// id.
		PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = serviceLogIndexes
				.getAllProjectsAndIndexes();
		allProjectsAndIndexes.addAll(workerLogIndexes.getAllProjectsAndIndexes());

		// The new wrapper uses the same minimum level, so both index kinds are filtered alike.
		// This is an instance method because the helpers it calls read serviceInfo.
		return new LogIndexesWrapper<>(allProjectsAndIndexes, minLogLevel);
	}
}
