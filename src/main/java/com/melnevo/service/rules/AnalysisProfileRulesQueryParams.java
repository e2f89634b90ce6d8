package com.melnevo.service.rules;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

/**
 * Stores parameters for fetching either rules allowed by an analysis profile or rules allowed by a project. Since the
 * respective query parameters vary a little, this class uses {@link RulesQueryParams} as super class and only adds the
 * additionally needed query parameters.
 */
public class AnalysisProfileRulesQueryParams extends RulesQueryParams {

	/**
	 * The query parameter name differs from the field name. When the parameter is absent, the
	 * primitive keeps its default of false.
	 */
	@Parameter(description = "Whether to include rules that are disabled for the given project or analysis profile. " + "Default: false.")
	@QueryParam("includeDisabledRules")
    boolean includeDisabledRulesAndMetrics;

	/**
	 * Bound from "includeDisabledGroups". When the parameter is absent, the value is false.
	 */
	@Parameter(description = "Whether to include analysis groups that are disabled for the given project or analysis " + "profile. Default: false.")
	@QueryParam("includeDisabledGroups")
    boolean includeDisabledGroups;
}
