/*
 * Turns uploaded Parasoft C/C++test report parts into external finding descriptors for a named
 * analysis profile. The endpoint passes the parts and the profile name to doProcess of the generic
 * base class. This class supplies the base class with the tool identifier, the analysis group name
 * and parseReport. parseReport parses the text of one report and merges the resulting rules into a
 * map supplied by the caller.
 */
package com.melnevo.service.findings;

import com.melnevo.index.upload.parasoft.ParasoftCppTestRule;
import com.melnevo.index.upload.parasoft.ParasoftCppTestRuleParser;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.xml.sax.SAXException;

/**
 * Service to create or update external finding descriptors from Parasoft C/C++test reports.
 */
@Path("api/external-findings/descriptions/from-parasoft-report")
public class ParasoftFindingDescriptorCreationService extends FindingDescriptorCreationServiceBase<ParasoftCppTestRule> {

    /**
     * Package-visible so the legacy multipart endpoint can reuse the same description text for its
     * report parameter.
     */
    static final String DESCRIPTION =
            "Given a Parasoft C/C++test findings report in the payload, this service " +
                    "creates or updates external finding descriptors, updates the specified analysis profile by " +
                    "adding the rules from the report to the analysis profile. In addition, the finding schema of " +
                    "all projects referencing the profile are updated.";

    /**
     * Group name returned to the base class through getAnalysisGroupName.
     */
    private static final String PARASOFT_ANALYZERS_ANALYSIS_GROUP = "Parasoft C/C++test";

    @POST
    @Operation(summary = "Create or update external finding descriptors from a Parasoft report.",
               description = DESCRIPTION,
               tags = "Findings")
    @RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.EDIT,
            entityQueryParameter = "analysis-profile")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void createParasoftFindingDescriptor(
            @Parameter(description = "The name of the analysis profile to be updated. It cannot be null.", required = true)
            @QueryParam("analysis-profile") String analysisProfileName,

            @Parameter(description = DESCRIPTION,
                    array = @ArraySchema(schema = @Schema(type = "string", format = "binary")))
            @FormDataParam("report")
            List<FormDataBodyPart> reports)
            throws SolmeRioException, ProjectConfigurationException, IOException {

        // The argument order is reversed here: doProcess takes the report parts first and the
        // profile name second.
        doProcess(reports, analysisProfileName);
    }

    @Override
    protected EAnalysisTool getTool() {
        return EAnalysisTool.PARASOFT_CPP_TEST;
    }

    @Override
    protected String getAnalysisGroupName() {
        return PARASOFT_ANALYZERS_ANALYSIS_GROUP;
    }

    /**
     * The parsed rules are added with putAll, so a key that is already in the map is overwritten
     * by the rule parsed from this report.
     */
    @Override
    protected void parseReport(String report, Map<String, ParasoftCppTestRule> rulesMap) throws SolmeRioException {
        try {
            // A new parser instance is created for each call.
            rulesMap.putAll(new ParasoftCppTestRuleParser().parse(report));
        } catch (SAXException | IOException e) {
            // SAX and IO failures are wrapped because the overridden signature declares only
            // SolmeRioException as a checked exception.
            throw new SolmeRioException(e);
        }

    }
}
