/*
 * Offers a POST endpoint that receives Roslyn report files as multipart parts together with an
 * analysis profile name, and hands both to doProcess from FindingDescriptorCreationServiceBase.
 * The class fills in the Roslyn-specific parts for the base class: the analysis tool, the name of
 * the analysis group, and a parser that reads each report's JSON and collects its rules keyed by
 * rule id.
 */
package com.melnevo.service.findings;

import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynRule;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * See DESCRIPTION
 */
@Path("api/external-findings/descriptions/from-roslyn-report")
public class CustomRoslynFindingDescriptorCreationService extends FindingDescriptorCreationServiceBase<RoslynRule> {

	/**
	 * Shared by the operation description and the report parameter's documentation, and referenced
	 * by the class Javadoc.
	 */
	static final String DESCRIPTION = "Given a Roslyn findings report in the payload, this service creates or updates external finding descriptors, updates the specified analysis profile by adding the rules from the report to the analysis profile. In addition, the finding schema of all projects referencing the profile are updated.";

	private static final String ROSLYN_CUSTOM_ANALYZERS_ANALYSIS_GROUP = "Roslyn Custom Analyzers";

	/**
	 * Callers need EDIT permission on the analysis profile named by the analysis-profile query
	 * parameter.
	 */
	@POST
	@Operation(summary = "Create or update external finding descriptors from a Roslyn report.", description = DESCRIPTION, tags = "Findings")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.EDIT, entityQueryParameter = "analysis-profile")
	public void createCustomRoslynFindingDescriptor(
			@Parameter(description = "The name of the analysis profile to be updated. It cannot be null.", required = true) @QueryParam("analysis-profile") String analysisProfileName,
			@Parameter(description = DESCRIPTION, array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam("report") List<FormDataBodyPart> reports)
			throws SolmeRioException, ProjectConfigurationException, IOException {
		// Each form part named report is one report; the profile name is passed on unchanged.
		doProcess(reports, analysisProfileName);
	}

	@Override
	protected EAnalysisTool getTool() {
		return EAnalysisTool.ROSLYN;
	}

	@Override
	protected String getAnalysisGroupName() {
		return ROSLYN_CUSTOM_ANALYZERS_ANALYSIS_GROUP;
	}

	@Override
	protected void parseReport(String report, Map<String, RoslynRule> rulesById) throws SolmeRioException {
		// Deserializes the whole report into a RoslynReport, which may hold several runs.
		RoslynReport roslynReport = JsonUtils.deserializeFromJsonWithNullCheck(report, RoslynReport.class);
		for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
			// putAll lets a rule from a later run replace an earlier one with the same id, so each
			// id keeps a single rule in the map the caller passed in.
			rulesById.putAll(run.getRules());
		}
	}
}
