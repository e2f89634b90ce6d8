/*
 * Declares a read-only JAX-RS endpoint that summarizes findings for one element or a resource
 * sub-tree, guarded by VIEW permission on the project. Filter settings arrive as a bean built from
 * query parameters, and the operation documents a 400 response when any of those filter options is
 * invalid.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * An omitted uniform-path parameter is bound from the declared default rather than left null. The
 * flag for categories without findings is a primitive boolean with no default annotation, so by
 * JAX-RS rules it is false when absent and such categories are left out unless the caller asks for
 * them.
 */
public interface IFindingsSummaryServiceApi {

    /** Gets the list of finding summaries for an element or a resource sub-tree. */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get summaries for all findings",
            description = "Gets the list of finding summaries for an element or a resource sub-tree.",
            tags = "Findings",
            responses = {
                    @ApiResponse(responseCode = "400", description = "One of the filter options is invalid.")
            })
    FindingsSummaryInfo getFindingsSummary(@QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
                                           @BeanParam FindingsFilterSettings filterSettings,
                                           @QueryParam("report-categories-without-findings")
                                           @Parameter(description = "Whether finding categories without findings will be included.")
                                           boolean reportCategoriesWithoutFindings) throws StorageException;

}
