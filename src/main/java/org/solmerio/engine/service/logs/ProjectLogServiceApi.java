/*
 * Declares the JAX-RS contract shared by project-scoped log services, typed by the short and
 * detailed entry classes each service returns. Paths here are relative to the implementing class's
 * @Path, which must contain a {project} segment to fill the project path parameter. Requests to
 * the class root are routed by HTTP method: GET lists entries and DELETE removes them. Every read
 * requires VIEW_SYSTEM_STATUS, while deletion requires ACCESS_ADMINISTRATIVE_SERVICES.
 */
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
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * REST API definitions for project-scoped logs.
 */
public interface ProjectLogServiceApi<SHORT_LOG extends ShortLogEntryBase, DETAIL_LOG extends DetailedLogEntryBase> {

	static final String DELETE_LOG_ENTRIES_DESCRIPTION = "Deletes all log entries in the specified project that match the applied filters.";

	/**
	 * Bound to GET on the class root with no sub-path; all filters arrive through the
	 * LogFilteringParameters bean.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	public ShortLogResponse<SHORT_LOG> getAllShortLogs(
			@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException;

	/**
	 * Mapped to the warnings sub-path; each implementation decides how the level restriction
	 * applies.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("warnings")
	public ShortLogResponse<SHORT_LOG> getShortLogsWarnings(
			@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException;

	/**
	 * Mapped to the errors sub-path, with the same parameters as the other list endpoints.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("errors")
	public ShortLogResponse<SHORT_LOG> getShortLogsErrors(
			@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters) throws StorageException;

	/**
	 * JAX-RS converts the timestamp segment to a long; a non-numeric segment is rejected before
	 * the method is called.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("details/{timestamp}")
	public DETAIL_LOG getDetailedLog(
			@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") PublicProjectId project,
			@PathParam("timestamp") @Parameter(description = "The timestamp for which to retrieve the detailed log entry") long timestamp)
			throws StorageException;

	/**
	 * Takes no filter bean, so the counts always cover the project's whole log.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Path("frequencies")
	public List<ProjectLogLevelFrequencies> getLogFrequencies(
			@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") PublicProjectId project)
			throws StorageException;

	/**
	 * Produces plain text; maxChars defaults to 0 when the query parameter is missing, and the
	 * implementation decides what 0 means.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("download")
	public Response downloadLog(
			@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters,
			@QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * Same download contract as downloadLog, under the download/warnings sub-path.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("download/warnings")
	public Response downloadWarningsLog(
			@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters,
			@QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * Same download contract as downloadLog, under the download/errors sub-path.
	 */
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("download/errors")
	public Response downloadErrorsLog(
			@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters,
			@QueryParam("maxChars") @DefaultValue("0") int maxChars) throws StorageException;

	/**
	 * The only write operation, guarded by the stronger administrative permission; the level query
	 * parameter has no default, so it is null when the client omits it.
	 */
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@DELETE
	public void deleteLogEntries(
			@PathParam("project") @Parameter(description = "The project where the logs originate (\"##maintenance##\" for the maintenance project).") PublicProjectId project,
			@BeanParam LogFilteringParameters logFilteringParameters,
			@QueryParam("level") ELogLevel logLevel) throws StorageException;

}
