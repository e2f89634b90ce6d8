/*
 * Groups the query parameters of the legacy findings requests: a pretty flag plus filter, sort,
 * pagination and response-format groups, each injected by JAX-RS through @BeanParam. Unlike
 * FindingsRequestOptions it has no uniform-path or case-insensitive-path parameter.
 */
package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.QueryParam;

public class LegacyFindingsRequestOptions {

    /** Whether findings should be adjusted to match a pretty printed version of the code. */
    @QueryParam("pretty")
    @Parameter(description = "If this is true, the findings are adjusted to match a pretty printed "
            + "version of the code. This may not be used together with recursive queries to "
            + "directories.")
    private boolean pretty;

    @BeanParam
    private FindingsFilterSettings findingsFilterSettings;

    @BeanParam
    private FindingSortOptions sortOptions;

    @BeanParam
    private FindingsPaginationOptions paginationOptions;

    /**
     * Unlike FindingsRequestOptions, this class also carries the legacy response-format
     * parameters.
     */
    @BeanParam
    private LegacyFindingResponseFormatOptions responseFormat;

    public boolean isPretty() {
        return pretty;
    }

    public FindingsFilterSettings getFindingsFilterSettings() {
        return findingsFilterSettings;
    }

    public FindingSortOptions getSortOptions() {
        return sortOptions;
    }

    public FindingsPaginationOptions getPaginationOptions() {
        return paginationOptions;
    }

    public LegacyFindingResponseFormatOptions getResponseFormat() {
        return responseFormat;
    }
}
