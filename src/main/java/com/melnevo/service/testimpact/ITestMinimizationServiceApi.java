/*
 * Declares the REST contract for getting a minimized test set through one GET operation. The
 * request values are gathered into a TestMinimizationRequestOptions bean, and the answer is a
 * TestMinimizationResult. The annotations set the access rule (project view permission) and
 * short-lived caching whose ETag is built from the analysis state and the request. They also
 * document the 412 and 400 answers and give the version from which the endpoint counts as public.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.logging.UncriticalStatusCode;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

public interface ITestMinimizationServiceApi {

    /**
     * A constant is used because the Operation annotation only accepts compile-time constant
     * values for its description.
     */
    String GET_ENDPOINT_DESCRIPTION = "Returns a list of test clusters that have been determined to be the best "
            + "tests to run in the amount of time that was specified in the request. The clusters are "
            + "formed according to"
            + "the clustering-regex that can be specified in the request options.";

    /**
     * The ETag is built from the analysis state and the request, so a cached answer is only reused
     * while both stay the same. PRECONDITION_FAILED, the documented 412 for a commit that is not
     * processed yet, is marked uncritical for the logging layer.
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
    @Operation(summary = "Get minimized Test Set", description = GET_ENDPOINT_DESCRIPTION, tags = "Test Intelligence", responses = {
            @ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
            @ApiResponse(responseCode = "400", description = "One of the given options is invalid.") })
    @UncriticalStatusCode(Response.Status.PRECONDITION_FAILED)
    @PublicApi(since = EMelnevoVersion.VERSION_7_8_0)
    public TestMinimizationResult getMinimizedTests(
            @BeanParam TestMinimizationRequestOptions testMinimizationRequestOptions)
            throws StorageException, InterruptedException;
}
