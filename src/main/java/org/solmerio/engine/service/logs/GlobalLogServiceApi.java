package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Provides global (i.e., server-wide) logs. The version of this API does NOT
 * provide support for timestamped or git logs.
 * 
 * @param <SHORT_LOG>
 *            A log entry without all details of the log message, printed
 *            information and so on
 * @param <DETAIL_LOG>
 *            A log entry with full details
 */
public interface GlobalLogServiceApi<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> {

	/** Shared description for deleting single log entries by filters. */
	String DELETE_LOG_ENTRIES_DESCRIPTION = "Deletes all log entries that match the applied filters.";

	/** Return all log entries (subject to the applied filters). */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public ShortLogResponse<SHORT_LOG> getAllShortLogs(
			@BeanParam LogFilteringParameters logFilters) throws StorageException;

	/**
	 * Return all warning and error log entries (subject to the applied filters).
	 */
	@GET
	@Path("warnings")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public ShortLogResponse<SHORT_LOG> getShortLogsWarnings(
			@BeanParam LogFilteringParameters logFilters) throws StorageException;

	/** Return all error log entries (subject to the applied filters). */
	@GET
	@Path("errors")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public ShortLogResponse<SHORT_LOG> getShortLogsErrors(
			@BeanParam LogFilteringParameters logFilters) throws StorageException;

	/** Obtain a detailed log entry. */
	@GET
	@Path("details/{timestamp}")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public DETAIL_LOG getDetailedLog(
			@PathParam("timestamp") @Parameter(description = "The timestamp for which to retrieve the detailed log entry") long timestamp)
			throws StorageException;

	/**
	 * Obtain the number of INFO/WARN/ERROR-logs per project/worker log (and
	 * perhaps other facets).
	 */
	@GET
	@Path("frequencies")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<ProjectLogLevelFrequencies> getLogFrequencies()
			throws StorageException;

	/**
	 * Download all messages of the log as a text file stream.
	 */
	@GET
	@Path("download")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public Response downloadLog(@BeanParam LogFilteringParameters logFilters,
			@DefaultValue("0") @QueryParam("maxChars") int maxChars)
			throws StorageException;

	/**
	 * Download warning messages of the log as a text file stream.
	 */
	@GET
	@Path("download/warnings")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public Response downloadWarningsLog(@BeanParam LogFilteringParameters logFilters,
			@DefaultValue("0") @QueryParam("maxChars") int maxChars)
			throws StorageException;

	/**
	 * Download error messages of the log as a text file stream.
	 */
	@GET
	@Path("download/errors")
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public Response downloadErrorsLog(@BeanParam LogFilteringParameters logFilters,
			@DefaultValue("0") @QueryParam("maxChars") int maxChars)
			throws StorageException;

	/**
	 * Delete log entries from the given log with a minimum priority.
	 */
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteLogEntries(@BeanParam LogFilteringParameters logFilters,
			@QueryParam("level") ELogLevel logLevel) throws StorageException;
}
