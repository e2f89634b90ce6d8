/*
 * Declares the findings treemap endpoint and the response type it returns. When absent,
 * uniform-path defaults to empty and color defaults to blue. Dimensions and filter settings are
 * bound from bean parameters. FindingsTreemapWrapper carries the treemap, the sorted distinct
 * paths with findings, the colored area size and the finding count into JSON.
 */
package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.QueryParam;

import java.awt.Color;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public interface IFindingsTreeMapServiceApi {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get findings treemap", tags = {
			"Findings" }, description = "Produces a treemap of finding frequencies. The intensity of the rectangle colors determine the finding frequency in the corresponding file.", responses = {
					@ApiResponse(responseCode = "400", description = "One of the filter options is invalid.") })
	FindingsTreemapWrapper getTreemap(
			@QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
			@BeanParam TreemapDimensionQueryOptions dimensions,
			@QueryParam("color") @DefaultValue("blue") @Parameter(description = "Optional: The main color for the treemap.") Color mainColor,
			@BeanParam FindingsFilterSettings findingsFilterSettings)
			throws StorageException, TreeMapBuilderException;

	/**
	 * Fields are protected with no setters, so only code in this package or subclasses fills them,
	 * as FindingsTreeMapService does directly.
	 */
	@ExportToTypeScript
	class FindingsTreemapWrapper {
		@JsonProperty("affectedUniformPaths")
		protected final Set<String> affectedUniformPaths = new TreeSet<>();

		@JsonProperty("treemap")
		protected TreeMapNode treemap;

		@JsonProperty("coloredAreaSize")
		protected double coloredAreaSize;

		@JsonProperty("overallFindings")
		protected int overallFindings;
	}

}
