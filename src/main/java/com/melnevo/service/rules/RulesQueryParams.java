/*
 * Common rule-query filters bound from the languages and tools query parameters;
 * AnalysisProfileRulesQueryParams extends it with two flags.
 */
package com.melnevo.service.rules;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Stores the common query parameters for fetching rules.
 */
class RulesQueryParams {

    /**
     * Each repeated languages query parameter adds one element to this list.
     */
    @Parameter(description = "The language for which to get rules.")
    @QueryParam("languages")
    List<ELanguage> languages;

    @Parameter(description = "The tools for which to get rules.")
    @QueryParam("tools")
    List<EAnalysisTool> tools;
}
