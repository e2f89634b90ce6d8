package com.melnevo.service.rules;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.IRulesetRule;
import eu.galriro.check.framework.core.ruleset.RulesetAnnotation;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.atteo.classindex.ClassIndex;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Methods for retrieving rules for a list of languages available in Melnevo. */
@Path("api/language-rules")
public class RulesService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Template generated from the input query parameters. */
	private ConfigurationTemplate template;

	/** Languages for which the rules are requested. */
	private EnumSet<ELanguage> languages;

	/** Tools for which the rules are requested. */
	private EnumSet<EAnalysisTool> tools;

	/**
	 * Gets rules available in the current Melnevo version grouped by language.
	 */
	@GET
	@io.swagger.v3.oas.annotations.Operation(summary = "Get rules", description = "Gets rules for a given language available in the current Melnevo version.", tags = {
			"Miscellaneous" }, responses = {
					@ApiResponse(responseCode = "400", description = "Language not supported."), })
	@RequiresNoPermission(description = "No permission needed since every user can explore rules with the rule browser.")
	public RulesContainer getRules(@BeanParam RulesQueryParams queryParams)
			throws StorageException, ProjectConfigurationException {
		// To query available rules we use the current template, so no need to access a specific project profile.
		return processRequest(queryParams, this::createRulesContainer);
	}

	/** Gets rules enabled in the given project grouped by language. */
	@GET
	@Path("{project}")
	@io.swagger.v3.oas.annotations.Operation(summary = "Get enabled rules", description = "Gets enabled rules for the given languages for a specific project.", tags = {
			"Project", "Miscellaneous" }, responses = { @ApiResponse(responseCode = "400", description = "Language not supported."), })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public RulesContainer getRulesForProject(
			@io.swagger.v3.oas.annotations.Parameter(description = "The project for which to get rules.") @PathParam("project") PublicProjectId projectId,
			@BeanParam AnalysisProfileRulesQueryParams queryParams) throws StorageException, ProjectConfigurationException {
		return processRequest(queryParams,
				() -> createRulesContainerFromProject(projectId, queryParams.includeDisabledRulesAndMetrics,
						queryParams.includeDisabledGroups));
	}

	/** Gets rules enabled in the given analysis profile grouped by language. */
	@GET
	@Path("analysis-profile/{analysisProfileName}")
	@io.swagger.v3.oas.annotations.Operation(summary = "Get enabled rules", description = "Gets enabled rules for the given languages for a specific project.", tags = {
			"Analysis profiles", "Miscellaneous" }, responses = { @ApiResponse(responseCode = "400", description = "Language not supported."), })
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW, entityPathParameter = "analysisProfileName")
	public RulesContainer getRulesForAnalysisProfile(
			@io.swagger.v3.oas.annotations.Parameter(description = "The analysis profile for which to get rules.") @PathParam("analysisProfileName") String analysisProfileName,
			@BeanParam AnalysisProfileRulesQueryParams queryParams) throws StorageException, ProjectConfigurationException {
		return processRequest(queryParams,
				() -> createRulesContainerFromAnalysisProfile(analysisProfileName,
						queryParams.includeDisabledRulesAndMetrics, queryParams.includeDisabledGroups));
	}

	/**
	 * Normalizes the request into the shared fields and then delegates to the given builder. Any
	 * empty selection short-circuits to an empty container.
	 */
	private RulesContainer processRequest(RulesQueryParams queryParams,
			CollectionUtils.SupplierWithTwoExceptions<RulesContainer, StorageException,
					ProjectConfigurationException> rulesContainerSupplier)
			throws StorageException, ProjectConfigurationException {
		// This check must come before the copies below, because EnumSet.copyOf throws
		// IllegalArgumentException for an empty collection that is not itself an EnumSet. An empty
		// language or tool selection never builds a template and leaves the fields from any
		// earlier call unchanged.
		if (queryParams.languages.isEmpty() || queryParams.tools.isEmpty()) {
			return RulesContainer.emptyContainer();
		}

		// The helpers read languages, tools and template from these fields rather than from
		// parameters, so all three must be assigned before the supplier runs.
		languages = EnumSet.copyOf(queryParams.languages);
		tools = EnumSet.copyOf(queryParams.tools);
		template = createTemplate(languages, tools);
		return rulesContainerSupplier.get();
	}

	/**
	 * Builds the container from the current template, ignoring any project or profile.
	 */
	private RulesContainer createRulesContainer()
			throws StorageException {
		// Retrieve ruleset data
		ListMap<String, RulesetInfo> rulesetsByCheckId = buildFindingIdToRulesetMapping();

		// Retrieve data from template.
		List<Rule> rules = getRulesFromTemplate(template, true, rulesetsByCheckId);
		rules.addAll(getUnmatchedExternalRules());
		// For the plain rules endpoint, empty groups are omitted, disabled rules count towards a
		// group, and metrics and options are left out.
		List<AnalysisGroupInfo> analysisGroups = getAnalysisGroups(template, false, true, false);

		// Quality indicators with no remaining group are omitted and carry no options. Global
		// options are always empty here.
		return new RulesContainer(rules, rulesetsByCheckId.getValues(),
				getQualityIndicators(template, false,
						analysisGroups.stream().map(RulesCategoryBase::getName).toList(), false),
				analysisGroups, buildGroupToQualityIndicatorMapping(template), CollectionUtils.emptyList());
	}

	private RulesContainer createRulesContainerFromProject(PublicProjectId projectId, boolean includeDisabledRules,
			boolean includeDisabledGroupsAndIndicators) throws StorageException, ProjectConfigurationException {
		// Uses the profile embedded in the project's own storage, not a profile from the global
		// index.
		AnalysisProfile analysisProfile = AnalysisProfileUtils
				.getEmbeddedAnalysisProfile(getProjectStorageSystem(projectId));
		return getRulesFromAnalysisProfile(analysisProfile, includeDisabledRules, includeDisabledGroupsAndIndicators);
	}

	private RulesContainer createRulesContainerFromAnalysisProfile(String analysisProfileName,
			boolean includeDisabledRules, boolean includeDisabledGroupsAndIndicators)
			throws StorageException, ProjectConfigurationException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		// An unknown profile name produces a 404.
		if (analysisProfile == null) {
			throw new NotFoundException("Could not find analysis profile '" + analysisProfileName + "'");
		} else {
			return getRulesFromAnalysisProfile(analysisProfile, includeDisabledRules, includeDisabledGroupsAndIndicators);
		}
	}

	/**
	 * Builds the container from the given profile, optionally including disabled rules, metrics,
	 * groups and indicators.
	 */
	private RulesContainer getRulesFromAnalysisProfile(AnalysisProfile analysisProfile,
			boolean includeDisabledRulesAndMetrics, boolean includeDisabledGroupsAndIndicators)
			throws ProjectConfigurationException, StorageException {
		// This mutates the shared template so that enablement and option values follow the given
		// profile. It must run before getRulesFromTemplate, or the rules would report the template
		// defaults.
		AnalysisProfileUtils.initDefaultsFromProfile(template, analysisProfile, getGlobalStorageSystem());

		// We determine the enabled groups since they determine the quality indicators that are enabled on the project.
		// Note that the quality indicators may be disabled if there are not enabled rules/options in a quality indicator,
		// even if the user explicitely enabled the quality indicator on the project. However, rules in regular groups
		// such as `enabled on save` can be enabled even though the related group is disabled.
		ListMap<String, RulesetInfo> rulesetsByCheckId = buildFindingIdToRulesetMapping();
		Map<String, String> analysisGroupToQualityIndicator = buildGroupToQualityIndicatorMapping(template);

		// Unless disabled rules are requested, only rules whose group belongs to some quality
		// indicator are kept. A rule in a group that appears in no indicator drops out, even if it
		// is enabled.
		List<Rule> rules = getRulesFromTemplate(template, includeDisabledRulesAndMetrics, rulesetsByCheckId)
				.stream()
				.filter(rule -> includeDisabledRulesAndMetrics
						|| analysisGroupToQualityIndicator.get(rule.getAnalysisGroup()) != null)
				.collect(Collectors.toList());
		// External rules are never enabled by default, so no need to filter them
		if (includeDisabledRulesAndMetrics) {
			// External rules are always built with enablement OFF, so they are added only when
			// disabled rules are requested.
			rules.addAll(getUnmatchedExternalRules());
		}
		// Unless disabled groups are requested, only groups that belong to some quality indicator
		// are returned.
		List<AnalysisGroupInfo> analysisGroups = getAnalysisGroups(template, includeDisabledGroupsAndIndicators,
				includeDisabledRulesAndMetrics, true).stream()
				.filter(analysisGroup -> includeDisabledGroupsAndIndicators
						|| analysisGroupToQualityIndicator.containsKey(analysisGroup.getName()))
				.toList();

		// Global options are returned only for the profile-based endpoints.
		return new RulesContainer(rules, rulesetsByCheckId.getValues(),
				getQualityIndicators(template, includeDisabledGroupsAndIndicators,
						analysisGroups.stream().map(RulesCategoryBase::getName).toList(), true),
				analysisGroups, analysisGroupToQualityIndicator, template.getGlobalOptions());
	}

	/** Gets all rules from the analysis groups of the given {@code template}. */
	private List<Rule> getRulesFromTemplate(ConfigurationTemplate template, boolean includeDisabledRules,
			ListMap<String, RulesetInfo> rulesetsByCheckId) throws StorageException {

		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__")
				.getCacheAccess(FindingsDescriptionOverrideCache.class);

		// Applies the stored description overrides to the template before any rule copies a
		// description. The same template is mutated on every call.
		template.adjustFindingDescriptionsWithOverrideCache(cacheAccess);

		return template.getAnalysisGroups().stream()
				.flatMap(group -> getRulesFromGroup(group, includeDisabledRules, rulesetsByCheckId).stream())
				.collect(Collectors.toList());
	}

	/** Gets all rules belonging to the provided {@code analysisGroup}. */
	private List<Rule> getRulesFromGroup(AnalysisGroupDescriptor analysisGroup, boolean includeDisabledRules,
			ListMap<String, RulesetInfo> rulesetByCheckId) {
		List<Rule> rules = new ArrayList<>();
		Rule currentRule = null;
		// Items are ordered so that each option belongs to the nearest finding before it. Options
		// that come before the first finding have no current rule and are ignored here.
		for (ConfigurationItemBase configItem : analysisGroup.getConfigurationItems()) {
			if (configItem instanceof FindingDescriptor findingDescriptor) {
				if (shouldIncludeRule(findingDescriptor, includeDisabledRules)) {
					currentRule = createRule(findingDescriptor, analysisGroup.getName(), rulesetByCheckId);
					rules.add(currentRule);
				} else {
					// Resetting to null matters: the options that follow a skipped finding must
					// not be attached to the previously included rule.
					currentRule = null;
				}
			} else if (configItem instanceof ConfigOptionDescriptorBase && currentRule != null) {
				// Add option to the current rule if there is one
				currentRule.addOption((ConfigOptionDescriptorBase) configItem);
			}
		}
		return rules;
	}

	/** Determines whether we should keep the rule depending on the set of options. */
	private boolean shouldIncludeRule(FindingDescriptor rule, boolean includeDisabledRules) {
		// A rule is kept only if its tool was requested. OFF rules are kept only when disabled
		// rules are asked for.
		return tools.contains(rule.getTool())
				&& (includeDisabledRules || rule.getEnablement() != EFindingEnablement.OFF);
	}

	/** Builds a rule from the given {@code findingDescriptor}. */
	private Rule createRule(FindingDescriptor findingDescriptor, String analysisGroup,
			ListMap<String, RulesetInfo> rulesetByCheckId) {
		return new Rule(findingDescriptor.getName(), findingDescriptor.getReadableName(),
				findingDescriptor.getDescription(), analysisGroup,
				getRuleIdForFindingDescriptor(rulesetByCheckId, findingDescriptor), getFilteredLanguages(findingDescriptor),
				findingDescriptor.getTool(), findingDescriptor.getEnablement(), findingDescriptor.isAutoAllowed());
	}

	/**
	 * Gets the languages of the finding description which correspond to the requested languages.
	 */
	private Set<ELanguage> getFilteredLanguages(FindingDescriptor findingDescriptor) {
		// Only the requested languages are reported. The result is empty if the finding supports
		// none of them.
		return findingDescriptor.getLanguages().stream().filter(language -> languages.contains(language)).collect(Collectors.toSet());
	}

	/**
	 * Gets the rule ids from a ruleset that is associated to the provided {@link FindingDescriptor} id.
	 * If no ruleset matches that finding, then an empty set is returned
	 */
	private static @NonNull Set<String> getRuleIdForFindingDescriptor(ListMap<String, RulesetInfo> rulesetByCheckId,
			FindingDescriptor findingDescriptor) {
		// Keys of the mapping are check ids, matched here against the finding descriptor's name.
		// Ruleset infos with the same rule id collapse into one entry of the result. A finding
		// with no ruleset gets an empty set, never null.
		return new HashSet<>(rulesetByCheckId.getCollectionOrEmpty(findingDescriptor.getName())).stream()
				.map(rulesetInfo -> rulesetInfo.ruleId)
				.collect(Collectors.toSet());
	}

	/** Gets quality indicators from the given {@code template} */
	private static List<QualityIndicatorInfo> getQualityIndicators(ConfigurationTemplate template,
			boolean includeEmpty, List<String> availableAnalysisGroups, boolean includeOptions) {
		return template.getQualityIndicators().stream()
				.filter(qualityIndicator -> includeEmpty
						|| !isQualityIndicatorEmpty(qualityIndicator, availableAnalysisGroups))
				.map(qualityIndicator -> createQualityIndicatorInfo(qualityIndicator, includeOptions)).toList();
	}

	private static boolean isQualityIndicatorEmpty(QualityIndicatorTemplate qualityIndicator,
			List<String> availableAnalysisGroups) {
		// An indicator counts as empty when none of its groups is among the given group names. For
		// example, groups [A, B] against available [C] is empty.
		return qualityIndicator.getGroupNames().stream().filter(availableAnalysisGroups::contains).toList().isEmpty();
	}

	/** Creates a {@code QualityIndicatorInfo} from a {@code QualityIndicatorTemplate}. */
	private static QualityIndicatorInfo createQualityIndicatorInfo(QualityIndicatorTemplate qualityIndicator,
			boolean includeOptions) {
		// Indicator options are sent only when requested. Otherwise an immutable empty list is
		// used.
		List<ConfigOptionDescriptorBase> options = Collections.emptyList();
		if (includeOptions) {
			options = qualityIndicator.getVisibleOptions();
		}
		return new QualityIndicatorInfo(qualityIndicator.getName(), options,
				qualityIndicator.getGroupNames());
	}

	/** Creates a list of AnalysisGroupInfo, omitting empty ones unless {@code includeEmptyGroups} is set. */
	private List<AnalysisGroupInfo> getAnalysisGroups(ConfigurationTemplate template, boolean includeEmptyGroups,
														   boolean includeDisabledRulesAndMetrics, boolean includeMetrics) {
		return template.getAnalysisGroups().stream()
				.map(analysisGroup -> createAnalysisGroupInfo(analysisGroup, includeDisabledRulesAndMetrics,
						includeMetrics))
				.filter(analysisGroupInfo -> includeEmptyGroups || !analysisGroupInfo.isEmpty()).toList();
	}

	/** Creates an {@code AnalysisGroupInfo} from a given {@code analysisGroup}. */
	private AnalysisGroupInfo createAnalysisGroupInfo(AnalysisGroupDescriptor analysisGroup,
			boolean includeDisabledRulesAndMetrics, boolean includeOptionsAndMetrics) {
		// This uses the same filter as getRulesFromGroup, so the rule names listed for a group
		// match the rules returned.
		List<String> rules = analysisGroup.getConfigurationItems().stream().filter(configItem ->
				configItem instanceof FindingDescriptor findingDescriptor &&
						shouldIncludeRule(findingDescriptor, includeDisabledRulesAndMetrics))
				.map(ConfigurationItemBase::getName).toList();
		List<ConfigOptionDescriptorBase> options = Collections.emptyList();
		List<Metric> metrics = Collections.emptyList();
		// Options and metrics are only filled for the profile-based endpoints. The plain rules
		// endpoint gets empty lists.
		if (includeOptionsAndMetrics) {
			options = getOptionsForGroup(analysisGroup);
			metrics = getMetricsForGroup(analysisGroup, includeDisabledRulesAndMetrics);
		}
		return new AnalysisGroupInfo(analysisGroup.getName(), metrics, rules, options);
	}

	/** Gets all metrics belonging to the given {@code analysisGroup}. */
	private static List<Metric> getMetricsForGroup(AnalysisGroupDescriptor analysisGroup, boolean includeDisabledMetrics) {
		List<Metric> metrics = new ArrayList<>();

		Metric currentMetric = null;
		// Metrics and their options come before any finding in a group. The loop stops at the
		// first finding, so options belonging to rules are never attached to a metric.
		for (ConfigurationItemBase configItem : analysisGroup.getConfigurationItems()) {
			if (configItem instanceof FindingDescriptor) {
				// When we find the first finding, no more metric to add
				break;
			} else if (configItem instanceof MetricDescriptor metricDescriptor) {
				if (includeDisabledMetrics || metricDescriptor.isMetricEnabled()) {
					currentMetric = new Metric(metricDescriptor.getName(), metricDescriptor.getDescription(),
							metricDescriptor.isMetricEnabled());
					metrics.add(currentMetric);
				} else {
					// Options following a dropped disabled metric are discarded as well, because
					// currentMetric is null.
					currentMetric = null;
				}
			} else if (configItem instanceof ConfigOptionDescriptorBase && currentMetric != null) {
				currentMetric.addOption((ConfigOptionDescriptorBase) configItem);
			}
		}
		return metrics;
	}

	/** Gets all analysis group options. */
	private static List<ConfigOptionDescriptorBase> getOptionsForGroup(AnalysisGroupDescriptor analysisGroup) {
		List<ConfigOptionDescriptorBase> options = new ArrayList<>();
		// Group-level options are the leading run of options, before any metric or finding.
		// Everything after the first metric or finding belongs to that metric or rule.
		for (ConfigurationItemBase configItem : analysisGroup.getConfigurationItems()) {
			if (configItem instanceof MetricDescriptor || configItem instanceof FindingDescriptor) {
				// When we find the first metric/finding, no more options to add
				break;
			} else if (configItem instanceof ConfigOptionDescriptorBase) {
				options.add((ConfigOptionDescriptorBase) configItem);
			}
		}
		return options;
	}

	/** Creates a mapping from group name to the quality indicator it belongs to. */
	private static Map<String, String> buildGroupToQualityIndicatorMapping(ConfigurationTemplate template) {
		Map<String, String> groupToIndicator = new HashMap<>();
		for (QualityIndicatorTemplate qualityIndicator : template.getQualityIndicators()) {
			for (String analysisGroup : qualityIndicator.getGroupNames()) {
				// If a group is listed under several quality indicators, the last one iterated
				// wins. For example, group G in indicators A and then B maps to B.
				groupToIndicator.put(analysisGroup, qualityIndicator.getName());
			}
		}

		return groupToIndicator;
	}

	/**
	 * Returns external finding descriptions that do not belong to an external analysis group. These are not queried
	 * by template since they are not configurable, but are provided by external tools and are thus important to be
	 * shown in the Rule Browser.
	 */
	private List<Rule> getUnmatchedExternalRules() throws StorageException {
		ExternalFindingsGroupDescriptionIndex externalFindingsIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

		PairList<ExternalFindingsDescription, EAnalysisTool> descriptionsAndTools = externalFindingsIndex.getAllDescriptionsWithTools();
		List<ExternalAnalysisGroup> groups = externalFindingsIndex.getAllGroups();
		// Keeps only descriptions whose type id is contained in no external group. These rules
		// have no analysis group, no ruleset ids, no languages, are OFF and are not auto-allowed.
		return descriptionsAndTools.stream()
				.filter(description -> groups.stream().noneMatch(group -> group.contains(description.getFirst().getTypeId())))
				.map(description -> new Rule(description.getFirst().getTypeId(), description.getFirst().getName(),
						description.getFirst().getDescription(), null,
						Collections.emptySet(), Collections.emptySet(), description.getSecond(), EFindingEnablement.OFF,
						false))
				.collect(Collectors.toList());
	}

	/** Creates the configuration template for the selected languages. */
	private ConfigurationTemplate createTemplate(EnumSet<ELanguage> languages, EnumSet<EAnalysisTool> tools) {
		try {
			return ConfigRegistry.getInstance().createConfigurationTemplate(languages,
					tools,
					getGlobalStorageSystem());
		} catch (ProjectConfigurationException e) {
			// Template creation failures surface as an HTTP 500 instead of propagating a
			// ProjectConfigurationException.
			throw new InternalServerErrorException("Failed to create configuration template", e);
		}
	}

	/** Builds a mapping from finding id to ruleset infos. */
	private static ListMap<String, RulesetInfo> buildFindingIdToRulesetMapping() {
		// Check ids map to every ruleset rule they implement. The mapping is rebuilt on every call
		// by scanning the class index.
		ListMap<String, RulesetInfo> rulesetsByFindingId = new ListMap<>();

		Iterable<Class<?>> ruleSets = ClassIndex.getAnnotated(RulesetAnnotation.class);
		for (Class<?> ruleset : ruleSets) {
			// Only annotation types are treated as rulesets, which is what makes the unchecked
			// cast below hold.
			if (ruleset.isAnnotation()) {
				processRuleset((Class<? extends Annotation>) ruleset, rulesetsByFindingId);
			}
		}

		return rulesetsByFindingId;
	}

	/** Processes the given {@code ruleset} and updates the rulesetsByFindingId mapping. */
	private static void processRuleset(Class<? extends Annotation> ruleset,
			ListMap<String, RulesetInfo> rulesetsByFindingId) {
		RulesetAnnotation rulesetInformation = ruleset.getAnnotation(RulesetAnnotation.class);
		Map<String, List<String>> rulesetToCheck = buildRulesetToCheckMapping(ruleset);

		// Each constant of the ruleset's rules() enum is one ruleset rule.
		IRulesetRule[] allRules = (IRulesetRule[]) rulesetInformation.rules().getEnumConstants();
		for (IRulesetRule rule : allRules) {
			List<String> melnevoChecks = rulesetToCheck.get(rule.getRuleId());
			// Ruleset rules that no check implements are left out, so the mapping holds only rules
			// with at least one check.
			if (!CollectionUtils.isNullOrEmpty(melnevoChecks)) {
				melnevoChecks.forEach(check -> rulesetsByFindingId.add(check,
						new RulesetInfo(rule.getRuleId(), rule.getRuleText(), rule.getRulesetName())));
			}
		}
	}

	/**
	 * Returns a {@link String} to {@link List} of {@link String} mapping, where the key is a ruleset rule ID and
	 * the values are Melnevo checks that implement that rule.
	 */
	private static Map<String, List<String>> buildRulesetToCheckMapping(Class<? extends Annotation> ruleset) {
		Map<String, List<String>> rulesetRuleToMelnevoCheck = new HashMap<>();
		Iterable<Class<?>> checks = ClassIndex.getAnnotated(ruleset);

		for (Class<?> check : checks) {
			// Classes carrying the ruleset annotation but no Check annotation are skipped, since
			// there is no check id to map to.
			Check checkAnnotation = check.getAnnotation(Check.class);
			if (checkAnnotation != null) {
				// getAnnotationsByType also returns repeated annotations, so one check can
				// implement several rules of the same ruleset.
				for (Annotation ruleAnnotation : check.getAnnotationsByType(ruleset)) {
					processRuleAnnotations(checkAnnotation, ruleAnnotation, rulesetRuleToMelnevoCheck);
				}
			}
		}

		return rulesetRuleToMelnevoCheck;
	}

	/** Reads the rule referenced by the {@code value} of the given rule annotation and maps it to the check id. */
	private static void processRuleAnnotations(Check checkAnnotation, Annotation ruleAnnotation,
			Map<String, List<String>> rulesetRuleToMelnevoCheck) {
		try {
			// The rule is read reflectively through the annotation's value element. If the element
			// cannot be read, the error is logged and that annotation is skipped, so one bad check
			// does not fail the whole request.
			Object value = ruleAnnotation.getClass().getMethod("value").invoke(ruleAnnotation);
			// Values that are not ruleset rules are ignored without logging.
			if (value instanceof IRulesetRule) {
				rulesetRuleToMelnevoCheck.computeIfAbsent(((IRulesetRule) value).getRuleId(), x -> new ArrayList<>())
						.add(checkAnnotation.id());
			}
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			LOGGER.error("Error processing check annotation " + checkAnnotation + " for rule " + ruleAnnotation, e);
		}
	}
}
