package com.melnevo.service.findings;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.service.project.ProjectReanalysisService;
import com.melnevo.service.project.analysis_profile.AnalysisProfileInfoService;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/**
 * Base class for services that create finding descriptors for external findings. This includes updating analysis
 * profiles and the projects referencing them.
 */
public abstract class FindingDescriptorCreationServiceBase<R extends IExternalToolRule> extends ApiBase {

	/**
	 * Existing quality indicators are matched by exact, case-sensitive equality with this name.
	 */
	private static final String CODE_ANOMALIES_QI_NAME = "Code Anomalies";

	/** The parameter name for the analysis profile to edit */
	protected static final String ANALYSIS_PROFILE_PARAMETER = "analysis-profile";

	/** The description of the analysis profile parameter */
	public static final String ANALYSIS_PROFILE_PARAMETER_DESCRIPTION = "The name of the analysis profile to be updated. It cannot be null.";

	/**
	 * The given report files are parsed and findings descriptions are created. In addition, the findings descriptions
	 * are activated for the given analysis profile.
	 * <p>
	 * Afterwards, the findings schema of all projects referencing the given analysis profile is updated.
	 */
	protected void doProcess(List<FormDataBodyPart> reports, String analysisProfileName)
			throws IOException, ProjectConfigurationException, SolmeRioException {

		// The profile is checked before any report is parsed or stored. An unknown name produces
		// 404 with nothing written.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		if (analysisProfile == null) {
			throw new NotFoundException("No such analysis profile: " + analysisProfileName);
		}

		List<R> rules = getRulesFromReports(reports);

		// Descriptions and the external group are stored before the template check below. A 400
		// for an unknown analysis group therefore leaves them in the index.
		Set<String> addedRuleIds = registerFindingDescriptions(rules);
		ExternalAnalysisGroup externalAnalysisGroup = createExternalAnalysisGroupIfNotExists(addedRuleIds);

		ConfigurationTemplate template = AnalysisProfileUtils.getTemplateForProfile(analysisProfile,
				getGlobalStorageSystem());
		String analysisGroupName = externalAnalysisGroup.getGroupName();
		AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroupName);
		if (analysisGroupDescriptor == null) {
			throw new BadRequestException("Unknown analysis group " + analysisGroupName);
		}

		// Only options not yet set in the profile are filled in, so existing user choices survive.
		addRulesToAnalysisGroup(analysisProfile, analysisGroupName, analysisGroupDescriptor);

		// The profile must be stored before projects are updated, because their schema update
		// reads it from this index.
		analysisProfileIndex.setValue(analysisProfileName, analysisProfile);

		updateReferencingProjects(analysisProfileName, analysisProfileIndex);

	}

	private List<R> getRulesFromReports(List<FormDataBodyPart> reports) throws SolmeRioException {
		// Rules from all reports share one map, so parseReport sees rules collected from earlier
		// reports. Iteration order of the result is unspecified. A report is read as text whatever
		// the media type of its part (a file part is application/octet-stream).
		Map<String, R> rules = new HashMap<>();
		for (FormDataBodyPart report : reports) {
			parseReport(report.getValueAs(String.class), rules);
		}
		return new ArrayList<>(rules.values());
	}

	protected abstract void parseReport(String report, Map<String, R> rules) throws SolmeRioException;

	/**
	 * Stores the findings descriptions of the given rules, replacing existing descriptions with the same id.
	 *
	 * @return the ids of the <b>newly added</b> rules only
	 * @throws IOException        if rules could not be read
	 * @throws SolmeRioException if rules could not be written
	 */
	private Set<String> registerFindingDescriptions(List<R> rules) throws IOException, SolmeRioException {
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		Map<String, ExternalFindingsDescription> descriptions = new HashMap<>();

		// Existing descriptions are loaded so new ids can be told apart and earlier uploads are
		// kept. The store below writes the whole merged set.
		for (ExternalFindingsDescription externalFindingsDescription : index.getDescriptions(getTool())) {
			descriptions.put(externalFindingsDescription.getTypeId(), externalFindingsDescription);
		}

		Set<String> addedRuleIds = new HashSet<>();
		for (R rule : rules) {
			String ruleId = rule.getId();
			// Only ids absent before this upload count as added. Known ids are still overwritten
			// with the new description.
			if (!descriptions.containsKey(ruleId)) {
				addedRuleIds.add(ruleId);
			}
			// The id is appended to the short description, e.g. "Unused import" with id R7 becomes
			// "Unused import (R7)". A null full description is stored as an empty string.
			ExternalFindingsDescription description = new ExternalFindingsDescription(ruleId,
					rule.getShortDescription() + " (" + ruleId + ")",
					StringUtils.emptyIfNull(rule.getFullDescription()), rule.getFindingEnablement());
			descriptions.put(ruleId, description);
		}

		index.storeDescriptions(new ArrayList<>(descriptions.values()), getTool());
		return addedRuleIds;
	}

	/** Adds all descriptors that do not have options set to the given analysis profile */
	private static void addRulesToAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName,
			AnalysisGroupDescriptor analysisGroupDescriptor) {
		AnalysisGroup analysisGroup = getOrCreateAnalysisGroup(analysisProfile, analysisGroupName);
		for (ConfigurationItemBase configItem : analysisGroupDescriptor.getConfigurationItems()) {
			// do not overwrite descriptors that have already been defined in options
			if (configItem instanceof FindingDescriptor) {
				// An option that is already set keeps its value. Otherwise it takes the
				// descriptor's default enablement.
				if (analysisGroup.getOptionValue(configItem.getName()) == null) {
					analysisGroup.setOptionValue(configItem.getName(),
							((FindingDescriptor) configItem).getEnablement().toString());
				}
			}
		}
	}

	private static AnalysisGroup getOrCreateAnalysisGroup(AnalysisProfile analysisProfile, String analysisGroupName) {
		AnalysisGroup analysisGroup = AnalysisProfileUtils.getAnalysisGroup(analysisProfile, analysisGroupName);
		if (analysisGroup == null) {
			// enforce a minimal structure if it is a new group
			Optional<QualityIndicator> codeAnomaliesQualityIndicator = analysisProfile.getQualityIndicators()
					.stream().filter(qualityIndicator -> qualityIndicator.getName().equals(CODE_ANOMALIES_QI_NAME))
					.findFirst();
			// A new group needs a parent indicator. An indicator with this name is reused if
			// present, otherwise a new one is created.
			if (codeAnomaliesQualityIndicator.isEmpty()) {
				codeAnomaliesQualityIndicator = Optional.of(new QualityIndicator(CODE_ANOMALIES_QI_NAME));
				analysisProfile.addQualityIndicator(codeAnomaliesQualityIndicator.get());
			}
			analysisGroup = new AnalysisGroup(analysisGroupName);
			codeAnomaliesQualityIndicator.get().addGroup(analysisGroup);
		}
		return analysisGroup;
	}

	/**
	 * Updates all projects referencing the specific analysis profile with the updated profile. Fails if the user lacks
	 * the edit project permission for a referencing project.
	 */
	private void updateReferencingProjects(String analysisProfileName, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = AnalysisProfileInfoService
				.getProjectsByProfile(projectIndex, getPermissions(), false, serviceInfo.getIndexLayer());

		// A profile missing from the map has no referencing projects listed, so there is nothing
		// to update.
		if (!projectsByProfile.containsKey(analysisProfileName)) {
			return;
		}

		for (ProjectInfo project : projectsByProfile.get(analysisProfileName).getReferencedProjects()) {
			// The permission check runs per project inside the loop. A failure aborts after
			// earlier projects were already updated, with the profile already stored.
			getPermissions().checkProjectPermission(project.getInternalId(), EProjectPermission.EDIT);
			ProjectReanalysisService.updateFindingsSchema(project.getInternalId(), analysisProfileIndex, serviceInfo);
		}
	}

	/**
	 * Creates the {@link ExternalAnalysisGroup} if it does not exist, otherwise extends its mapping by the newly added
	 * rule ids.
	 */
	private ExternalAnalysisGroup createExternalAnalysisGroupIfNotExists(Set<String> addedRuleIds)
			throws IOException, SolmeRioException {

		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		ExternalAnalysisGroup analysisGroup;
		List<ExternalAnalysisGroup> allGroups = index.getGroups(getTool());
		// For a first upload the mapping is the new ids joined by "|", e.g. {A, B} gives "A|B". An
		// empty id set gives an empty mapping.
		if (allGroups.isEmpty()) {
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(), StringUtils.concat(addedRuleIds, "|"));
		} else {
			// Only the first stored group is extended, e.g. "A|B" plus new {C} gives "A|B|C". With
			// no new ids the mapping is kept unchanged.
			String newMapping = allGroups.get(0).getMapping();
			if (!addedRuleIds.isEmpty()) {
				newMapping += "|" + StringUtils.concat(addedRuleIds, "|");
			}
			analysisGroup = new ExternalAnalysisGroup(getAnalysisGroupName(), newMapping);
			// Any other groups for this tool are discarded, so exactly one group per tool is
			// stored.
			allGroups.clear();
		}

		allGroups.add(analysisGroup);

		index.storeGroups(allGroups, getTool());
		return analysisGroup;
	}

	protected abstract EAnalysisTool getTool();

	/**
	 * We assume we do not have more than one group per tool. The name must be distinct amongst roots of all
	 * indicators.
	 */
	protected abstract String getAnalysisGroupName();
}
