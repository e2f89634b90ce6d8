/*
 * Declares the JAX-RS contract for asynchronous minimization, with paths relative to the
 * implementing resource. A client submits options and tests once and gets a job id, then uses that
 * id to poll the job's status, read its stored arguments, stream its result clusters and the
 * methods each cluster adds, or delete everything belonging to it. Every operation, including
 * creation and deletion, requires only the VIEW project permission.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.logging.UncriticalStatusCode;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * The minimized test set computation is started asynchronously. To manage the jobs, this service provides the commands
 * to trigger the computation, to query the status of the jobs and to delete their results.
 */
public interface IAsyncTestMinimizationServiceApi {

	/**
	 * maxAge 0 on the status and result queries keeps repeated polling from being answered out of
	 * a cache; only the caller's own jobs are listed.
	 */
	@GET
	@Path("jobs")
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Cache(maxAge = 0)
	@Operation(summary = "Returns the list of test minimization jobs of the current user for the project.", tags = {
			"Test Intelligence"}, responses = {@ApiResponse(responseCode = "400", description = "One of the given " +
			"options is invalid.")})
	List<TestMinimizationJobRun> getJobs() throws StorageException;

	@GET
	@Path("jobs/{jobId}")
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Cache(maxAge = 0)
	@Operation(summary = "Returns the current computation status of a test minimization job.", tags = {
			"Test Intelligence"}, responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	TestMinimizationJobRun getJob(@PathParam("jobId") String jobId)
			throws StorageException;

	/**
	 * Returns the options as stored by putJob, including the tests from the request body.
	 */
	@GET
	@Path("jobs/{jobId}/options")
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Cache(maxAge = 0)
	@Operation(summary = "Returns the arguments of the test minimization job.", tags = {
			"Test Intelligence"}, responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found.")})
	TestMinimizationRequestOptions getJobOptions(@PathParam("jobId") String jobId)
			throws StorageException;

	/**
	 * Options come from request parameters via BeanParam and test names from the body; the
	 * response is the new job id. A 412 is marked uncritical, and the cache settings use the
	 * analysis state and the request as ETag contributors.
	 */
	@POST
	@Path("jobs")
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = "Request the computation of a minimized test set.", tags = {"Test Intelligence"}, responses =
	{@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	@UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
	String putJob(@BeanParam TestMinimizationRequestOptions testMinimizationRequestOptions, @RequestBody Set<String>
			tests)
			throws StorageException;

	/**
	 * Removes the run record, options and results together; a 404 means the job's options were
	 * already gone.
	 */
	@DELETE
	@Path("jobs/{jobId}")
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Cache(maxAge = 0)
	@Operation(summary = "Stops and deletes the given test minimization job and its results.", tags = {
			"Test Intelligence"}, responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	void stopAndDeleteJob(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * The body is a streamed JSON array of test clusters in the job's result order.
	 */
	@GET
	@Path("results/{jobId}")
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Cache(maxAge = 0)
	@Operation(summary = "Returns the current results computed by a test minimization job.", tags = {
			"Test Intelligence"}, responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	Response getResult(@PathParam("jobId") String jobId) throws StorageException;

	/**
	 * Position i pairs with result cluster i, e.g. clusters covering {m1, m2} and {m2, m3} give
	 * [{m1, m2}, {m3}]; this endpoint carries no cache annotation.
	 */
	@GET
	@Path("results/{jobId}/covered")
	@RequiresProjectPermission({EProjectPermission.VIEW})
	@Operation(summary = "Returns a list of sets of additionally covered methods. ", description = "The set on position"
			+ " i denotes that executing the test corresponding to position i covers additionally (relative to the "
			+ "methods covered by tests 0 to i-1) " + "the methods described in the set.", tags = {
			"Test Intelligence"}, responses = {
			@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")})
	Response getAdditionallyCoveredMethods(@PathParam("jobId") String jobId)
			throws StorageException;
}
