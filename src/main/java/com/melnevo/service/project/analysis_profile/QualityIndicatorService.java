/*
 * Answers a GET under a project path with the names of the quality indicators configured in that
 * project's analysis profile. It first resolves the project's analysis profile name through the
 * index layer, then fetches the indicators configured for that profile, and returns only each
 * indicator's name in the order received.
 */
package com.melnevo.service.project.analysis_profile;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.analyses.AnalysisProfileConfigurationUtils;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Endpoint to get all configured quality indicators of a project, respectively their configured analysis profile. */
@Path("api/projects/{project}/configuration/quality-indicators")
public class QualityIndicatorService extends ApiBase {

	/** Returns the quality indicators configured in the profile of the given project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get quality indicators", description = "Returns the quality indicators configured in the analysis profile of the the project.")
	public List<String> getQualityIndicators() throws StorageException {
		// The project comes from serviceInfo rather than a method parameter; the inner
		// profile-name lookup runs first and its result keys the indicator lookup, both against
		// the index layer.
		List<QualityIndicator> qualityIndicators = AnalysisProfileConfigurationUtils
				.getConfiguredQualityIndicators(getIndexLayer(), ProjectConfigurationUtils
						.getAnalysisProfileNameForProject(serviceInfo.getPrimaryPublicId(), getIndexLayer()));
		// Only names are exposed, one per indicator, so duplicate names would stay in the list.
		return qualityIndicators.stream().map(qualityIndicator -> qualityIndicator.getName())
				.collect(Collectors.toList());
	}

}
