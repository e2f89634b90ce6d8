/*
 * Declares two read-only ABAP findings endpoints that need view permission on the project and
 * answer with findings plus a count. Filtering, sorting and paging arrive as bean parameters
 * assembled from the request. An invalid filter option is documented as a 400 response.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.findings.options.FindingSortOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * JAX-RS applies these method annotations to an implementing resource class whose overriding
 * methods carry none of their own.
 */
public interface IAbapElementFindingsServiceApi {

    /**
     * This overload has no path of its own, so it answers at the resource's base path; the
     * overload below needs an object type and a name after it.
     */
    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get all ABAP findings", description = "Returns all findings for the given project.", tags = {
            "Findings", "SAP"}, responses = {
            @ApiResponse(responseCode = "400", description = "One of the filter options is invalid.")})
    FindingsWithCount getAbapFindings(@BeanParam FindingsFilterSettings filterSettings,
                                      @BeanParam FindingSortOptions sortOptions, @BeanParam FindingsPaginationOptions paginationOptions)
            throws StorageException;

    /**
     * The type segment is converted to the ABAP type enum and the name segment to a uniform path.
     * Because a template segment matches no slash, 'FUGR/!ABC!MY_FUNCTION_GROUP' splits into type
     * FUGR and name '!ABC!MY_FUNCTION_GROUP'. Leaving out report-missing-objects gives true.
     */
    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("{objectType}/{sourceObject}")
    @Operation(summary = "Get ABAP findings", description = "Returns findings for an ABAP source object, function group, or project. The element is expected in the form OBJTYPE/OBJNAME, e.g. 'PROG/ZTEST' or 'FUGR/!ABC!MY_FUNCTION_GROUP'.", tags = {
            "Findings", "SAP"}, responses = {
            @ApiResponse(responseCode = "400", description = "One of the filter options is invalid.")})
    FindingsWithCount getAbapFindings(@PathParam("objectType") EAbapObjectType objectType,
                                      @PathParam("sourceObject") UniformPath sourceObject,
                                      @BeanParam FindingsFilterSettings filterSettings, @BeanParam FindingSortOptions sortOptions,
                                      @BeanParam FindingsPaginationOptions paginationOptions,
                                      @QueryParam("report-missing-objects") @Parameter(description = "Whether missing source objects are logged in the service log.") @DefaultValue("true") boolean reportMissingObjects)
            throws StorageException;

}
