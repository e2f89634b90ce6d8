package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Query parameters to filter a set of findings.
 */
public class FindingsRequestOptions {

    /**
     * Shared name of the query parameter, so other code can refer to it without repeating the
     * literal.
     */
    public static final String CASE_INSENSITIVE_PATH_QUERY_PARAM = "case-insensitive-path";

    /**
     * The uniform path for which findings should be retrieved. This can be either
     * a concrete file or a container. In the latter case the recursive parameter can be
     * used to specify whether sub-trees should be considered.
     */
    @QueryParam("uniform-path")
    @Parameter(description = "The uniform path for which findings should be retrieved. This can be either "
                    + "a concrete file or a container. In the latter case the recursive parameter can be used to "
                    + "specify whether sub-trees should be considered.")
    @DefaultValue("")
    private UniformPath uniformPath;

    /** Whether findings should be adjusted to match a pretty printed version of the code. */
    @QueryParam("pretty")
    @Parameter(description = "If this is true, the findings are adjusted to match a pretty printed "
            + "version of the code. This may not be used together with recursive queries to "
            + "directories.")
    private boolean pretty;

    /**
     * Whether to treat the uniform path case-insensitive. This can be used if the file
     * casing may differ from the one on the Melnevo server. Disabled by default.
     */
    @QueryParam(CASE_INSENSITIVE_PATH_QUERY_PARAM)
    @Parameter(description = "If this is true, the uniform path will be treated case-insensitive. "
            + "This may be used if the file casing may be different to the one on the Melnevo server.")
    @DefaultValue("false")
    private boolean caseInsensitivePath;

    /**
     * The bean parameters below are filled from the same query string as this class. Their
     * parameter names must therefore not clash with each other or with the ones declared here.
     */
    @BeanParam
    private FindingsFilterSettings findingsFilterSettings;

    @BeanParam
    private FindingSortOptions sortOptions;

    @BeanParam
    private FindingsPaginationOptions paginationOptions;

    /**
     * When uniform-path is omitted, JAX-RS converts the empty default string, so the value comes
     * from "" instead of being left null.
     */
    public UniformPath getUniformPath() {
        return uniformPath;
    }

    /**
     * False when the parameter is absent. Per the parameter description, it is not meant to be
     * combined with recursive directory queries.
     */
    public boolean isPretty() {
        return pretty;
    }

    /**
     * False unless the parameter is given explicitly.
     */
    public boolean isCaseInsensitivePath() {
        return caseInsensitivePath;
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
}
