/*
 * Collects, across all projects, the names of quality indicators and analysis groups that can
 * actually yield findings. Profile names are gathered per project into a set, and the matching
 * profiles are loaded from the global index. For each profile, a configuration template is built
 * from its languages and tools and seeded with the profile's defaults. A group counts when it
 * holds at least one finding descriptor that is not switched off, and an indicator counts when at
 * least one of its groups does. Both sets fill up across profiles and are returned in a
 * JSON-mapped result.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@Path("api/global-indicators-and-groups")
public class GlobalIndicatorsAndGroupsService extends ApiBase {

    @GET
    @Operation(summary = "Get quality indicator and analysis group names", description = "Retrieves the available quality indicator and analysis group names from all configured projects.", tags = "Analysis profiles")
    @RequiresNoPermission(description = "Every authenticated user should see the available quality indicator and analysis group names.")
    public IndicatorsAndGroups getGlobalIndicatorsAndGroups()
            throws StorageException, ProjectConfigurationException {
        Set<String> existingQualityIndicators = new HashSet<>();
        Set<String> configuredAnalysisGroups = new HashSet<>();

        // Every internal project is considered here; no permission filter is applied to the
        // project list.
        ProjectIndex projectIndex = getIndexLayer().openProjectIndex();

        // A set, so a profile shared by many projects is loaded and processed only once.
        Set<String> usedProfiles = new HashSet<>();
        for (InternalProjectId projectId : projectIndex.getAllInternalProjectIds()) {
            usedProfiles.add(ProjectConfigurationUtils.getAnalysisProfileNameForProject(projectId, getIndexLayer()));
        }

        AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
        List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getValues(new ArrayList<>(usedProfiles), true);
        for (AnalysisProfile analysisProfile : analysisProfiles) {
            // The two result sets are shared across profiles, so a name found in any profile stays
            // in the result.
            addIndicatorsAndGroups(existingQualityIndicators, configuredAnalysisGroups, analysisProfile,
                    getGlobalStorageSystem());
        }

        return new IndicatorsAndGroups(existingQualityIndicators, configuredAnalysisGroups);
    }

    private static void addIndicatorsAndGroups(Set<String> qualityIndicators, Set<String> analysisGroups,
            AnalysisProfile profile, GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
        ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(
                profile.getLanguages(), profile.getTools(), globalStorageSystem);
        // Defaults are applied before the loop, so group enablement is read from the
        // profile-adjusted template.
        AnalysisProfileUtils.initDefaultsFromProfile(template, profile, globalStorageSystem);
        for (QualityIndicatorTemplate qualityIndicator : template.getQualityIndicators()) {
            boolean hasGroupWithFinding = false;
            // There is no early exit: every group of the indicator is checked, so all qualifying
            // groups are recorded. For example, an indicator with groups A (all findings OFF) and
            // B (one finding on) adds B and the indicator, but not A.
            for (String analysisGroupName : qualityIndicator.getGroupNames()) {
                if (hasEnabledFinding(template.getAnalysisGroup(analysisGroupName))) {
                    analysisGroups.add(analysisGroupName);
                    hasGroupWithFinding = true;
                }
            }
            if (hasGroupWithFinding) {
                qualityIndicators.add(qualityIndicator.getName());
            }
        }
    }

    /**
     * Returns true at the first finding descriptor whose enablement is anything but OFF; other
     * configuration item types are ignored, and a group without items yields false.
     */
    private static boolean hasEnabledFinding(AnalysisGroupDescriptor group) {
        for (ConfigurationItemBase configItem : group.getConfigurationItems()) {
            if (configItem instanceof FindingDescriptor && ((FindingDescriptor) configItem)
                    .getEnablement() != EFindingEnablement.OFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result of computing quality indicators and analysis groups of all projects
     */
    @ExportToTypeScript
    public static class IndicatorsAndGroups {
        /**
         * The property names are shared by the field annotations and the creator parameters, so
         * serialized and deserialized names stay the same.
         */
        private static final String QUALITY_INDICATORS_PROPERTY = "qualityIndicators";
        private static final String ANALYSIS_GROUPS_PROPERTY = "analysisGroups";

        /** The names of all quality indicators configured for any project */
        @JsonProperty(QUALITY_INDICATORS_PROPERTY)
        private final Set<String> qualityIndicators;

        /** The names of all analysis groups configured for any project */
        @JsonProperty(ANALYSIS_GROUPS_PROPERTY)
        private final Set<String> analysisGroups;

        @JsonCreator
        public IndicatorsAndGroups(@JsonProperty(QUALITY_INDICATORS_PROPERTY) Set<String> qualityIndicators,
                @JsonProperty(ANALYSIS_GROUPS_PROPERTY) Set<String> analysisGroups) {
            // The sets are kept as passed in, without copying, and the getters hand out those same
            // instances.
            this.qualityIndicators = qualityIndicators;
            this.analysisGroups = analysisGroups;
        }

        public Set<String> getQualityIndicators() {
            return qualityIndicators;
        }

        public Set<String> getAnalysisGroups() {
            return analysisGroups;
        }
    }
}
