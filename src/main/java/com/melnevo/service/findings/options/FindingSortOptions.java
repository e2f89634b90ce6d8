package com.melnevo.service.findings.options;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.service.shared.ESortOrder;

/**
 * Query parameters to configure the sorting of findings.
 */
public class FindingSortOptions {

    /**
     * Shared name of the query parameter, so other code can refer to it without repeating the
     * literal.
     */
    public static final String SORT_BY_PARAMETER_NAME = "sort-by";

    public static final String SORT_ORDER_PARAMETER_NAME = "sort-order";

    /**
     * The finding property by which the result is sorted. If none is given the result is
     * not sorted. One of group, uniformpath, message, or a finding property, or random.
     * 'random' is not a finding property but a special keyword to randomly order the result.
     */
    @QueryParam(SORT_BY_PARAMETER_NAME)
    @Parameter(description = "The finding property by which the result is sorted. If none is given "
            + "the result is not sorted. One of group, uniformpath, message, or a finding property, "
            + "or random")
    private String sortBy;

    /**
     * The sort order.
     */
    @QueryParam(SORT_ORDER_PARAMETER_NAME)
    @Parameter(description = "The sort order")
    @DefaultValue("ASCENDING")
    private ESortOrder sortOrder;

    /**
     * Null when sort-by is omitted, which means the result is not sorted.
     */
    public String getSortBy() {
        return sortBy;
    }

    /**
     * ASCENDING when sort-order is omitted, through the JAX-RS default value.
     */
    public ESortOrder getSortOrder() {
        return sortOrder;
    }
}
