package org.solmerio.engine.index.configuration.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class that keeps track of findings and rules based on their associated
 * tool. It contains the basic logic for reading the mappings from TSV-files.
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/** The tool type associated to this configuration */
	protected final EAnalysisTool tool;

	/**
	 * This contains for all rules added to the configuration their associated
	 * findings by higher grouping level (e.g. SolmeRio naming.main).
	 * <p>
	 * This is usually constructed collectively by the TSVs containing mappings from
	 * rules to SolmeRio & Check findings.
	 */
	protected final Map<String, FindingDescriptor> findingDescriptorsByFindingGroup = new HashMap<>();

	/**
	 * This contains for all rules added to the configuration their associated
	 * findings by prescribed analysis-groups, i.e. slightly more specific way of
	 * grouping the rules.
	 * <p>
	 * This is usually constructed collectively by the TSVs containing mappings from
	 * rules to SolmeRio & Check findings
	 */
	private final ListMap<String, FindingDescriptor> findingDescriptorsByAnalysisGroup = new ListMap<>();

	/*
	 * This keeps track of the assembled quality indicator types
	 */
	private final Map<String, String> groupToQualityIndicator = new HashMap<>();

	/** Stores the (potentially non-yet validated) option values. */
	protected final Map<String, Object> valueByOptionsId = new HashMap<>();

	/** Stores the name of the category for the rules the configuration contains */
	private final String categoryName;

	/**
	 * A suffix for the analysis group, i.e. added after a space to the piece of
	 * grouping information found in the tsv-file respectively the default analysis
	 * group.
	 */
	private final String analysisGroupSuffix;

	/**
	 * Constructor
	 *
	 * @param tool                The tool device to lead the configuration
	 * @param categoryName        The category name used for the hard coded rules.
	 * @param analysisGroupSuffix The suffix to be applied to all rules from the
	 *                            configuration
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;

		// A null or empty suffix leaves group names unchanged. Otherwise it is wrapped in
		// parentheses after a space, e.g. "Java" gives " (Java)", so getGroup("Naming") returns
		// "Naming (Java)".
		if (StringUtils.isEmpty(analysisGroupSuffix)) {
			this.analysisGroupSuffix = "";
		} else {
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/** Constructor without metadata info on the analysis group, compare above */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName) {
		this(tool, categoryName, null);
	}

	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionsPath,
			String mappingsFile, String analysisGroupSuffix) throws ProjectConfigurationException {
		this(tool, categoryName, descriptionsPath, mappingsFile, null, analysisGroupSuffix);
	}

	/**
	 * Here the suffix is stored exactly as passed; it is neither wrapped nor checked for emptiness
	 * as in the three-argument constructor.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String descriptionsPath,
			String mappingsFile, @Nullable String optionsFile, String analysisGroupSuffix)
			throws ProjectConfigurationException {
		this.tool = tool;
		this.categoryName = categoryName;
		this.analysisGroupSuffix = analysisGroupSuffix;

		try {
			// Mappings, options and descriptions are read while constructing, so all findings are
			// registered before any subclass constructor body runs.
			readMappingsAndDescriptions(mappingsFile, optionsFile, descriptionsPath);
		} catch (ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Register found in the local maps tracking findings for label lookup
	 *
	 * @param finding The finding about which information should be saved
	 */
	protected void registerFinding(FindingDescriptor finding, String analysisGroupName, String findingsGroupName) {
		addFindingDescriptor(finding);
		// createFindingType passes the rule id as the finding group, so this map holds one
		// descriptor per rule; registering the same key again replaces the earlier descriptor
		// here, while the analysis-group list keeps both.
		findingDescriptorsByFindingGroup.put(findingsGroupName, finding);
		findingDescriptorsByAnalysisGroup.add(analysisGroupName, finding);
	}

	/**
	 * Expand the group name with the extension specified for the tool in the
	 * metadata tsv-file.
	 *
	 * @param groupName base group name
	 * @return expanded group name.
	 */
	protected String getGroup(String groupName) {
		return groupName + analysisGroupSuffix;
	}

	/**
	 * Returns a map assigning to each finding group its quality indicator/category
	 * type
	 */
	public Map<String, String> getGroupToQualityIndicator() {
		// Returns the live map rather than a copy, so changes by callers alter this configuration.
		return groupToQualityIndicator;
	}

	/**
	 * Returns the stored finding grouping
	 *
	 * @return A map assigning a finding group name its descriptor,
	 *         <code>null</code> if no such descriptor exists.
	 */
	public Map<String, FindingDescriptor> getFindingDescriptorsByFindingGroup() {
		// Returns the live map; a missing key yields null via Map.get.
		return findingDescriptorsByFindingGroup;
	}

	/**
	 * Returns the stored analysis grouping
	 *
	 * @return A map assigning an analysis group name its describing finding
	 *         descriptors, <code>null</code> if no such descriptors exists.
	 */
	public ListMap<String, FindingDescriptor> getFindingDescriptorsByAnalysisGroup() {
		// Returns the live ListMap; changes by callers alter the groups used in
		// registerQualityIndicators.
		return findingDescriptorsByAnalysisGroup;
	}

	/**
	 * Adds the tracked findings and group-findings mapping to the project proxy.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Entries are added in HashMap iteration order, which is not stable across runs.
		for (Map.Entry<String, FindingDescriptor> entry : findingDescriptorsByFindingGroup.entrySet()) {
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}
	}

	/** Validates the tools of this configuration; does nothing by default. */
	public void validateTools() throws ProjectConfigurationException {
        // by default: Not implemented
	}

	/**
	 * Registers the created findings to the quality indicator template for the
	 * according analysis tool.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Only configurations whose tool is among the selected tools contribute indicators.
		if (!tools.contains(tool)) {
			return;
		}
		template.registerConfiguration(this);

		for (String group : findingDescriptorsByAnalysisGroup.getKeys()) {
			List<ConfigurationItemBase> configurationItems = determineConfigurationItems(languages, group);

			// tool findings might fall out, which were getting included here before, due to
			// not being listed in the mapping tsv-files
			if (configurationItems.isEmpty()) {
				continue;
			}
			// we strip the group from the analysis group suffix again that we added
			// temporarily
			String groupName = StringUtils.stripSuffix(group, analysisGroupSuffix);
			String indicator = determineQualityIndicator(groupName);

			template.registerConfigurationItems(group, indicator, configurationItems);
		}
	}

	/**
	 * Gathers all relevant configuration items, i.e. findings and their configuration options.
	 */
	private List<ConfigurationItemBase> determineConfigurationItems(Set<ELanguage> languages, String group) {
		List<ConfigurationItemBase> configurationItems = new ArrayList<>();
		// Each included finding is followed directly by its own options, so the order of the
		// returned list pairs options with their finding.
		for (FindingDescriptor findingDescriptor : findingDescriptorsByAnalysisGroup.getCollection(group)) {
			if (!findingShouldBeIncluded(languages, findingDescriptor)) {
				continue;
			}

			configurationItems.add(findingDescriptor);
			configurationItems.addAll(findingDescriptor.getReferencedOptions());
		}
		return configurationItems;
	}

	/** Determines whether, for the given languages, a finding should be included */
	private static boolean findingShouldBeIncluded(Set<ELanguage> languages, FindingDescriptor findingDescriptor) {
		// A finding is included only if it shares at least one language with the selected set; an
		// empty selection or a finding without languages excludes it.
		return !CollectionUtils.intersectionSet(languages, findingDescriptor.getLanguages())
				.isEmpty();
	}

	/**
	 * Internal helper for selecting the group specific quality indicator type. In
	 * case the group has no known quality indicator, a default value, i.e.
	 * comprehensibility, is used as category.
	 *
	 * @param groupName the group name without the analysis group suffix
	 * @return the group specific indicator-type, comprehensibility in case of
	 *         uncertainty.
	 */
	protected String determineQualityIndicator(String groupName) {
		String qualityIndicatorName = groupToQualityIndicator.get(groupName);

		if (qualityIndicatorName != null) {
			return qualityIndicatorName;
		}

		// default case, if, for some reason, the group could not be identified in the
		// quality indicator mapping
		return "Comprehensibility";
	}

	/**
	 * Retrieves the names of the findings groups, whose corresponding findings are
	 * active by default.
	 */
	protected List<String> getActiveFindingGroupNames() {
		List<String> names = new ArrayList<>();

		// Order follows HashMap iteration and is therefore unspecified.
		findingDescriptorsByFindingGroup.forEach((findingGroupName, finding) -> {
			if (finding.isActive()) {
				names.add(findingGroupName);
			}
		});

		return names;
	}

	/** Reads all checks and the corresponding group */
	private void readMappingsAndDescriptions(String mappingsFilePath,
			@Nullable String optionsFilePath,
			String descriptionPath) throws ProjectConfigurationException {

		Resource mappingsFile = Resource.of(this.getClass(), mappingsFilePath);

		Map<String, CheckMapping> mappingMap = CheckMappingAndCheckOptionTSVUtils
				.readCheckMappingsFromTsv(mappingsFile);

		Multimap<String, ToolCheckOption> optionsMap = readOptions(optionsFilePath);

		// now really create the findings
		for (String rule : mappingMap.keySet()) {

			CheckMapping mapping = mappingMap.get(rule);
			// Mappings without a default enablement create no finding and add no
			// group-to-indicator entry.
			if (mapping.defaultEnablement != null) {

				// Validate group before adding
				CheckMappingAndCheckOptionTSVUtils.validateGroupToCategoryMapping(mapping.group, mapping.category,
						groupToQualityIndicator);

				// Add group to indicator type mapping
				groupToQualityIndicator.put(mapping.group, mapping.category);

				createFindingType(mapping.checkId, mapping.readableCheckName, getDescription(rule, descriptionPath),
						mapping.group, mapping.defaultEnablement, mapping.autoAllowed, optionsMap.get(mapping.checkId));
			}
		}
	}

	protected Multimap<String, ToolCheckOption> readOptions(String optionsFilePath) {
		// If no options are specified, we return an empty map
		Multimap<String, ToolCheckOption> optionsMultimap = ArrayListMultimap.create();

		if (optionsFilePath != null) {
			Resource optionsFile = Resource.of(this.getClass(), optionsFilePath);
			// The empty multimap created above is replaced only when an options file is given; a
			// null path yields no options for any check.
			optionsMultimap = CheckMappingAndCheckOptionTSVUtils.readCheckOptionsFromTsvByFullID(optionsFile);
		}

		return optionsMultimap;
	}

	/**
	 * Create and register a new Finding within the Configuration
	 *
	 * @param ruleId            A String identifying the individual rule to which a
	 *               finding is associated.
	 * @param readableCheckName the human readable name of the check
	 * @param description       A String describing the meaning of the rule and its
	 *                          assessment.
	 * @param group             A String containing the group the rule belongs to.
	 * @throws ProjectConfigurationException
	 */
	protected void createFindingType(String ruleId, String readableCheckName,
			String description, String group, EFindingEnablement defaultEnablement,
			boolean autoAllowed,
			Collection<ToolCheckOption> options) throws ProjectConfigurationException {

		FindingDescriptor finding = new FindingDescriptor(ruleId, readableCheckName, tool, determineLanguages(ruleId),
				defaultEnablement, description, autoAllowed);

		List<ConfigOptionDescriptorBase> checkOptions = loadCheckOptions(options);
		for (ConfigOptionDescriptorBase checkOption : checkOptions) {
			finding.addReferencedOption(checkOption);
		}

		// The rule id doubles as the finding-group key, while the mapping group becomes the
		// analysis group.
		registerFinding(finding, group, ruleId);
	}

	/**
	 * Loads the check options, calling the correct constructors depending on the
	 * {@link EToolCheckOptionType}, adds them to the check options and to the
	 * configuration.
	 *
	 * @param toolCheckOptions Collection of tool check options, each describing one
	 *                         specific check option
	 * @return list of the check options created for this finding description
	 * @throws ProjectConfigurationException If the option descriptor has problems
	 *                                       reading the option value or default
	 *                                       value.
	 */
	private List<ConfigOptionDescriptorBase> loadCheckOptions(Collection<ToolCheckOption> toolCheckOptions)
			throws ProjectConfigurationException {
		List<ConfigOptionDescriptorBase> checkOptions = new ArrayList<>();

		// create and initialize the CheckOptions
		for (ToolCheckOption option : toolCheckOptions) {
			// All option descriptors share valueByOptionsId and are keyed by their fully qualified
			// id, so the same id on two checks refers to one stored value.
			ExternalToolCheckOptionDescriptor descriptor = new ExternalToolCheckOptionDescriptor(valueByOptionsId,
					option.fullQualifiedID, option.type);

			ConfigOptionDescriptorBase checkOption;

			// create check options of the correct type
			switch (option.type) {
			case STRING_LIST:
				checkOption = new StringListOptionDescriptor(option.getReadableName(), option.getDescription(), true,
						descriptor);
				break;
			case BOOLEAN:
				checkOption = new BooleanOptionDescriptor(option.getReadableName(), option.getDescription(),
						descriptor);
				break;
			case INTEGER:
				checkOption = new NumberOptionDescriptor<>(option.getReadableName(), option.getDescription(), descriptor,
						Integer::valueOf);
				break;
			case MULTILINE_STRING:
			case STRING:
				// MULTILINE_STRING and STRING use the same descriptor; only this flag tells them
				// apart.
				boolean multiLine = option.type == EToolCheckOptionType.MULTILINE_STRING;
				checkOption = new StringOptionDescriptor(option.getReadableName(), option.getDescription(), multiLine,
						descriptor);
				break;
			case JSON:
				checkOption = new JsonOptionDescriptor(option.getReadableName(), option.getDescription(), descriptor);
				break;
			default:
				CCSMAssert.fail("Unknown check option type " + option.type + " for option " + option.optionId
						+ " of check " + option.checkId);
				// An option of unknown type is skipped, so it gets no default value and is neither
				// returned nor registered.
				continue;
			}

			// The default value is set before the option is returned and registered through
			// addOption.
			checkOption.setValueAndDefaultValue(option.getDefaultValue());
			checkOptions.add(checkOption);
			addOption(checkOption);
		}

		return checkOptions;
	}

	/**
	 * Retrieve the description of the finding descriptor specified by the rule id.
	 * <p>
	 * The corresponding file name is {@link #getDescriptionFileName(String)}.
	 * <p>
	 * If no description exists, this is logged and the empty string is returned.
	 */
	protected String getDescription(String ruleId, String descriptionPath) {
		CCSMAssert.isTrue(!descriptionPath.endsWith("/"),
				"The path containing the descriptions must not end with a slash. "
						+ "We will append a slash and some JVMs won't find resource paths "
						+ "with two consecutive slashes.");

		Optional<String> description = CheckDescriptionLoader.getCheckDescription(getClass(),
				descriptionPath + "/" + getDescriptionFileName(ruleId));

		// A missing description is not fatal; the finding is still created, with an empty
		// description.
		if (description.isEmpty()) {
			logMissingDescription(ruleId);
			return "";
		}

		return description.get();
	}

	/** Returns the file name in which the description of the given rule is found. */
	protected String getDescriptionFileName(String ruleId) {
		// For example, rule "R1" maps to "R1.md".
		return ruleId + ".md";
	}

	/** Logs the fact that no description could be found for the given rule. */
	private void logMissingDescription(String ruleId) {
		LogManager.getLogger().error(
				"No description file found for rule " + ruleId + " from tool " + tool.getReadableName() + ".");
	}

	/**
	 * Determines to which languages the finding, given the check id, should be
	 * maximally mapped.
	 * <p>
	 * By default, we use the languages matching the corresponding tool workspace.
	 * <p>
	 * Override this method if you can make the language determination individually
	 * per check.
	 *
	 * @param checkId an tool-assigned internal ID of the check, the finding belongs
	 *                to
	 */
	protected Set<ELanguage> determineLanguages(String checkId) {
		// Subclasses may narrow this per check; the result decides which language selections
		// include the finding.
		return tool.getSupportedLanguages();
	}
}
