/*
 * Imports uploaded Sonar quality profile XML files and stores each one as a new SonarLint-only
 * analysis profile. importProfile parses each multipart file and hands its root element to
 * importSonarProfile. That method reads the language and name, builds a configuration template,
 * and creates the profile's quality indicators and options from it. It then maps each rule's Sonar
 * priority to an enablement chosen in the form, applies the enablements to the analysis groups,
 * and validates and stores the profile. The shared summary field is overwritten for every file, so
 * the returned summary describes the last file processed.
 */
package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.sonarlint.SonarLintRulesExtractor;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Imports Sonar profiles and translates them into corresponding Melnevo
 * analysis profiles.
 */
@Path("api/import-sonar-profile")
public class SonarQualityProfileImportService extends ApiBase {

	/**
	 * Filled in by importSonarProfile and enableRules. Each file overwrites these values instead
	 * of adding to them.
	 */
	@ExportToTypeScript
	public static class SonarQualityProfileImportSummary {

		/** Number of imported checks. */
		@JsonProperty("importedChecks")
		private int importedChecks;

		/** Number of overall checks. */
		@JsonProperty("overallChecks")
		private int overallChecks;

		/** Rule IDs that are not supported by Melnevo. */
		@JsonProperty("unsupportedChecks")
		private List<String> unsupportedChecks;

		/** Name of the created analysis profile. */
		@JsonProperty("profileName")
		private String profileName;
	}

	/** Summary report about what has or has not been imported. */
	private final SonarQualityProfileImportSummary summary = new SonarQualityProfileImportSummary();

	/** Imports Sonar profiles and translates them into corresponding Melnevo analysis profiles. */
	@POST
	@Operation(summary = "Upload Sonar profile", description = "Uploads Sonar Quality Profiles which are then converted to Melnevo analysis profiles. "
			+ "Returns a textual summary of the import process", tags = {"Analysis profiles"})
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public SonarQualityProfileImportSummary importProfile(
			@Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary"))) @FormDataParam("profile") List<FormDataBodyPart> profiles,
			@BeanParam SonarQualityProfileImportParameters parameters)
			throws IOException, SAXException, ProjectConfigurationException, SolmeRioException {
		// Maps SonarLint findings group names to quality indicator names. It is read once and
		// reused for every uploaded file.
		Map<String, String> groupToQualityIndicatorMapping = SonarLintMessageManager.getInstance()
				.getGroupToQualityIndicatorMapping();
		// Keys are the lowercase Sonar priorities. A value is null when its form field was left
		// out.
		Map<String, EFindingEnablement> enablementMapping = parameters.getEnablementMapping();
		for (FormDataBodyPart bodyPart : profiles) {
			// Each file is parsed and imported in turn. A parse or import failure aborts the
			// request, but profiles from earlier files in the list have already been written.
			Document document = XMLUtils.parse(new InputSource(bodyPart.getEntityAs(InputStream.class)));
			Element documentElement = document.getDocumentElement();
			importSonarProfile(enablementMapping, documentElement, parameters.enableMelnevoDefaults,
					groupToQualityIndicatorMapping);
		}
		// If the list of files is empty, nothing in this request sets the summary fields.
		return summary;
	}

	/** Converts a Sonar profile into a Melnevo analysis profile. */
	private void importSonarProfile(Map<String, EFindingEnablement> enablementMapping, Element documentElement,
			boolean enableMelnevoDefaults, Map<String, String> groupToQualityIndicatorMapping)
			throws ProjectConfigurationException, SolmeRioException {
		ELanguage language = determineLanguage(documentElement);
		Set<ELanguage> languages = Set.of(language);
		// The language is checked before any template is built, so unsupported languages fail with
		// a 400 and nothing is stored.
		if (!EAnalysisTool.SONAR_LINT.isAvailableAndSupportsOneOf(languages)) {
			throw new BadRequestException("Language " + language.getReadableName()
					+ " not supported by Melnevo's SonarLint integration");
		}
		ConfigurationTemplate template = getConfigurationTemplate(languages, enableMelnevoDefaults,
				groupToQualityIndicatorMapping);
		// The profile name is also the key used for storage and for the owner permission in
		// writeProfile.
		String profileName = getTextContentOfNamedChild(documentElement, "name");
		AnalysisProfile analysisProfile = new AnalysisProfile(profileName, languages,
				Set.of(EAnalysisTool.SONAR_LINT));
		// Indicators and global options must exist before enableRules runs, because it finds
		// analysis groups through the profile's quality indicators.
		AnalysisProfileUtils.createQualityIndicators(analysisProfile, template);
		AnalysisProfileUtils.createGlobalOptions(analysisProfile, template);
		// A missing rules element makes requireNonNull throw a NullPointerException.
		Element rulesElement = XMLUtils.getNamedChild(documentElement, "rules");
		Map<String, EFindingEnablement> enablementByRuleId =
				getEnablementMapping(enablementMapping, Objects.requireNonNull(rulesElement));
		// Counts distinct normalized rule IDs, so rules that collapse to the same ID after
		// normalization count once.
		summary.overallChecks = enablementByRuleId.size();
		enableRules(enablementByRuleId, language, analysisProfile, enableMelnevoDefaults, template);
		writeProfile(analysisProfile);
		// Set only after writeProfile succeeds.
		summary.profileName = profileName;
	}

	/** Determines the language of the given Sonar profile object. */
	private static ELanguage determineLanguage(Element documentElement) {
		String languageName = getTextContentOfNamedChild(documentElement, "language");
		// "js" is mapped explicitly. Any other value must match an ELanguage constant name,
		// ignoring case.
		if (languageName.equalsIgnoreCase("js")) {
			return ELanguage.JAVASCRIPT;
		}
		ELanguage language = EnumUtils.valueOfIgnoreCase(ELanguage.class, languageName);
		if (language == null) {
			throw new BadRequestException("Language " + languageName + " not supported");
		}
		return language;
	}

	/** Validates and stores the analysis profile and makes the current user its owner. */
	private void writeProfile(AnalysisProfile analysisProfile) throws StorageException {
		// Validation runs first, so an invalid profile throws before it is stored or an owner is
		// assigned.
		ProjectValidationUtils.validateAnalysisProfile(analysisProfile, getGlobalStorageSystem());
		getIndexLayer().openAnalysisProfileIndex().setValue(analysisProfile.getName(), analysisProfile);
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfile.getName());
	}

	/**
	 * Enables all the given Sonar checks in the {@link AnalysisProfile}. If
	 * specified, all checks that are not Sonar rules will be disabled.
	 */
	private void enableRules(
			Map<String, EFindingEnablement> enablementByRuleId,
			ELanguage language,
			AnalysisProfile analysisProfile,
			boolean enableMelnevoDefaults,
			ConfigurationTemplate configurationTemplate
	) throws ProjectConfigurationException {
		// Indexes every group reachable from the profile's indicators by name. Collectors.toMap
		// throws IllegalStateException if two indicators hold a group with the same name.
		Map<String, AnalysisGroup> analysisGroupsByName = analysisProfile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.collect(Collectors.toMap(AnalysisGroup::getName, Function.identity()));
		Set<String> usedRuleIds = new HashSet<>();

		int activatedSonarRules = 0;

		SonarLintMessageManager messageManager = SonarLintMessageManager.getInstance();
		// The loop runs over every known SonarLint rule, not over the imported ones. Imported IDs
		// that match no known rule are never visited and end up in unsupportedChecks.
		for (CheckMapping rule : messageManager.getRules()) {
			if (SonarLintMessageManager.getRuleLanguage(rule.checkId) != language) {
				// Rule does not apply to the language of the Sonar profile
				continue;
			}

			// Rules without a default enablement are skipped before being marked used, so they are
			// reported as unsupported if the profile lists them.
			if (rule.defaultEnablement == null) {
				continue;
			}
			EFindingEnablement enablement = enablementByRuleId.get(rule.checkId);
			// A rule is marked used even when its enablement is null. A listed rule whose priority
			// field was left out of the form is therefore neither imported nor unsupported.
			usedRuleIds.add(rule.checkId);

			if (enablement == null) {
				// No enablement given for this rule, so we leave it at its default
				continue;
			}

			// Only rules that received an explicit enablement count as imported.
			activatedSonarRules++;

			AnalysisGroup analysisGroup = analysisGroupsByName.get(
					messageManager.getFindingsGroupNameFor(rule.checkId));
			// The enablement is stored as the option's string value under the rule's check ID.
			analysisGroup.setOptionValue(rule.checkId, enablement.toString());
		}

		// Only want to analyze Sonar rules
		if (!enableMelnevoDefaults) {
			// This runs after the Sonar rules are set. It only touches non-Sonar findings, so the
			// values just written stay in place.
			disableNonSonarRules(analysisGroupsByName.values(), configurationTemplate);
		}

		summary.importedChecks = activatedSonarRules;
		// The imported IDs minus the visited IDs. Example: a profile lists a:X and a:Y, and only
		// a:X is a known rule for the language with a default enablement, so the result is [a:Y].
		summary.unsupportedChecks = new ArrayList<>(CollectionUtils.subtract(enablementByRuleId.keySet(), usedRuleIds));
	}

	/** Disables all checks that belong to any of the given {@link AnalysisGroup}s and are not Sonar rules. */
	private static void disableNonSonarRules(
			Collection<AnalysisGroup> analysisGroups,
			ConfigurationTemplate configurationTemplate
	) {
		// Collects the names of finding descriptors only. Group options that are not findings keep
		// their values.
		Set<String> allFindings = configurationTemplate.getAnalysisGroups().stream()
				.flatMap(groupDescriptor -> groupDescriptor.getConfigurationItems().stream()
						.filter(item -> (item instanceof FindingDescriptor))
						.map(ConfigurationItemBase::getName))
				.collect(Collectors.toSet());
		// Sonar check IDs across all languages, not just the profile's language.
		Set<String> sonarFindings = CollectionUtils
				.mapToSet(SonarLintMessageManager.getInstance().getRules(), rule -> rule.checkId);
		for (AnalysisGroup analysisGroup : analysisGroups) {
			for (String option : analysisGroup.getOptionNames()) {
				if (allFindings.contains(option) && !sonarFindings.contains(option)) {
					analysisGroup.setOptionValue(option, EFindingEnablement.OFF.toString());
				}
			}
		}
	}

	/**
	 * Create the {@link ConfigurationTemplate} required to represent the
	 * Sonar profiles as an {@link AnalysisProfile}.
	 */
	private ConfigurationTemplate getConfigurationTemplate(
			Set<ELanguage> languages,
			boolean enableMelnevoDefaults,
			Map<String, String> groupToQualityIndicatorMapping
	) throws ProjectConfigurationException {
		// The base template for the profile's languages with SonarLint as the only tool.
		ConfigurationTemplate template =
				ConfigRegistry.getInstance().createConfigurationTemplate(languages, Set.of(EAnalysisTool.SONAR_LINT),
						getGlobalStorageSystem());
		// Attaches each mapped group to its quality indicator and creates the indicator if it is
		// missing. A group is skipped if the template lacks it or the indicator already holds it,
		// which avoids duplicate entries.
		for (String analysisGroup : groupToQualityIndicatorMapping.keySet()) {
			String qualityIndicatorName = groupToQualityIndicatorMapping.get(analysisGroup);
			QualityIndicatorTemplate qualityIndicator = template.getOrCreateQualityIndicatorTemplate(qualityIndicatorName);
			if (!qualityIndicator.getGroupNames().contains(analysisGroup) && template.getAnalysisGroup(analysisGroup) != null) {
				qualityIndicator.addGroup(template.getAnalysisGroup(analysisGroup));
			}
		}

		// If we don't want to activate Melnevo defaults, we remove all groups that are not mapped to a Sonar
		// quality indicator
		if (!enableMelnevoDefaults) {
			// Strips from every indicator the groups that are not keys of the mapping. The
			// indicators themselves stay, possibly empty.
			for (QualityIndicatorTemplate qualityIndicatorTemplate : template.getQualityIndicators()) {
				Set<String> groupsToRemove = new HashSet<>();
				for (String analysisGroupName : qualityIndicatorTemplate.getGroupNames()) {
					if (!groupToQualityIndicatorMapping.containsKey(analysisGroupName)) {
						groupsToRemove.add(analysisGroupName);
					}
				}
				qualityIndicatorTemplate.removeGroups(groupsToRemove);
			}
		}

		return template;
	}


	/**
	 * Form fields of the upload. Each enablement applies to all rules with the matching Sonar
	 * priority. A field left out of the form stays null, and rules with that priority keep their
	 * default. enableMelnevoDefaults is false when absent.
	 */
	private static class SonarQualityProfileImportParameters {

		@FormDataParam("info-enablement")
		private EFindingEnablement infoEnablement;

		@FormDataParam("minor-enablement")
		private EFindingEnablement minorEnablement;

		@FormDataParam("major-enablement")
		private EFindingEnablement majorEnablement;

		@FormDataParam("critical-enablement")
		private EFindingEnablement criticalEnablement;

		@FormDataParam("blocker-enablement")
		private EFindingEnablement blockerEnablement;

		/**
		 * Controls both which groups the template keeps and whether non-Sonar findings are
		 * switched off.
		 */
		@FormDataParam("enable-melnevo-defaults")
		private boolean enableMelnevoDefaults;

		public SonarQualityProfileImportParameters() {
		}

		/**
		 * Uses the lowercase Sonar priority as the key, matching the lowercased priority text
		 * looked up in getEnablementMapping(Map, Element).
		 */
		private Map<String, EFindingEnablement> getEnablementMapping() {
			Map<String, EFindingEnablement> enablementMapping = new HashMap<>();
			enablementMapping.put("info", infoEnablement);
			enablementMapping.put("minor", minorEnablement);
			enablementMapping.put("major", majorEnablement);
			enablementMapping.put("critical", criticalEnablement);
			enablementMapping.put("blocker", blockerEnablement);
			return enablementMapping;
		}
	}

	/**
	 * Returns a map from the Melnevo-normalized rule ID (built from
	 * `repositoryKey:key` of a Sonar rule) to the enablement derived from the
	 * rule's priority.
	 */
	private static Map<String, EFindingEnablement> getEnablementMapping(
			Map<String, EFindingEnablement> enablementMapping, Element rulesElement) throws SolmeRioException {
		// Maps deprecated repositoryKey:key IDs to their current IDs.
		Map<String, String> deprecatedRuleKeysMapping = SonarLintRulesExtractor.getDeprecatedRuleKeysMapping();
		Map<String, EFindingEnablement> enablementByRuleId = new HashMap<>();
		for (Element ruleElement : XMLUtils.elementNodes(rulesElement.getChildNodes())) {
			String repositoryKey = Objects
					.requireNonNull(XMLUtils.getNamedChild(ruleElement, "repositoryKey"))
					.getTextContent();
			String ruleKey = repositoryKey + ":" +
					Objects.requireNonNull(XMLUtils.getNamedChild(ruleElement, "key")).getTextContent();
			// Deprecated keys are replaced before normalizing, so the lookup uses the ID as
			// written in the profile.
			if (deprecatedRuleKeysMapping.containsKey(ruleKey)) {
				ruleKey = deprecatedRuleKeysMapping.get(ruleKey);
			}
			// Replaces every "S00" in the whole string, for example "r:S00117" becomes "r:S117".
			ruleKey = ruleKey.replace("S00", "S");
			Element priorityElement = XMLUtils.getNamedChild(ruleElement, "priority");
			String priority = Objects.requireNonNull(priorityElement).getTextContent();
			// The priority is lowercased, so "MAJOR" looks up "major". An unknown priority gives
			// null, and a repeated rule ID keeps its last priority.
			enablementByRuleId.put(ruleKey, enablementMapping.get(priority.toLowerCase()));
		}
		return enablementByRuleId;
	}

	/**
	 * Throws NullPointerException when the child is missing. Otherwise it returns the child's full
	 * text content.
	 */
	private static String getTextContentOfNamedChild(Element element, String childName) {
		return Objects.requireNonNull(XMLUtils.getNamedChild(element, childName))
				.getTextContent();
	}
}
