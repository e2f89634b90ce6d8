package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Returns the available analysis tools for either a set of languages, a project or its analysis profiles. */
@Path("api/configuration-tools")
public class ConfigurationToolsService extends ApiBase {

	/** Returns the tools for the given languages. Melnevo itself is not returned as a tool. */
	@GET
	@Operation(summary = "Get analysis tools", description = "Retrieves the available tools based on the languages provided. Melnevo itself is not returned as a tool.", tags = {
			"System" })
	@RequiresNoPermission(description = "No specific permissions required to retrieve the available tools")
	public Set<EAnalysisTool> getAnalysisTools(
			@Parameter(description = "Languages to retrieve possible tools for", required = true) @QueryParam("language") Set<ELanguage> languages) {
		// MELNEVO is removed in place, so the set returned by getAllToolsFor must be modifiable.
		Set<EAnalysisTool> tools = EAnalysisTool.getAllToolsFor(languages);
		tools.remove(EAnalysisTool.MELNEVO);
		return tools;
	}

	/** Returns the tools for the given languages of the project's current analysis profile. */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get analysis tools", description = "Returns the available analysis tools for a specific project. "
			+ "Melnevo itself is not returned as a tool.", tags = { "Project", "Analysis profiles" })
	public Set<EAnalysisTool> getAnalysisToolsForProject(@PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Languages to retrieve the project's tools for", required = true) @QueryParam("language") Set<ELanguage> languages) throws StorageException {
		// Uses the profile embedded in the project's storage, not one looked up by name in the
		// global index.
		AnalysisProfile analysisProfile = AnalysisProfileUtils
				.getEmbeddedAnalysisProfile(getProjectStorageSystem(projectId));
		return getToolsFromAnalysisProfile(analysisProfile, languages);
	}

	/** Returns the tools for the given languages of the analysis profile. */
	@GET
	@Path("analysis-profile/{analysisProfileName}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = {
			EBasicPermission.VIEW }, entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get analysis tools", description = "Returns the available analysis tools for a specific analysis profile. "
			+ "Melnevo itself is not returned as a tool.", tags = { "Analysis profiles" })
	public Set<EAnalysisTool> getAnalysisToolsForAnalysisProfile(
			@PathParam("analysisProfileName") String analysisProfileName,
			@Parameter(description = "Languages to retrieve the analysis profile's tools for", required = true) @QueryParam("language") Set<ELanguage> languages)
			throws StorageException {
		// The profile is looked up by name in the global index; the name also drives the
		// permission check on this endpoint.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		if (analysisProfile == null) {
			throw new NotFoundException("Analysis profile not found: " + analysisProfileName);
		}
		return getToolsFromAnalysisProfile(analysisProfile, languages);
	}

	/**
	 * Returns a new set holding the profile's tools other than MELNEVO that are available and
	 * support at least one of the given languages. The profile's own tool set is left unchanged.
	 */
	private static Set<EAnalysisTool> getToolsFromAnalysisProfile(AnalysisProfile analysisProfile,
			Set<ELanguage> languages) {
		Set<EAnalysisTool> tools = analysisProfile.getTools();
		// Filtering into a fresh set keeps the profile's set intact. The result carries no
		// particular order.
		return tools.stream()
				.filter(analysisTool -> analysisTool != EAnalysisTool.MELNEVO
						&& analysisTool.isAvailableAndSupportsOneOf(languages))
				.collect(Collectors.toSet());
	}
}
