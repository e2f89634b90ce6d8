/*
 * Declares the settings for clone detection and turns them into project setup: indexes, metric
 * schema entries, findings schema entries and analysis triggers. configureProject always creates
 * the four clone indexes and registers the three clone finding descriptors. It adds metrics and
 * triggers only when the matching metrics or findings are enabled. The two chunk-index triggers
 * also run when only move tracking needs them. registerQualityIndicators exposes the options in
 * groups that depend on the project's languages, and it may raise the minimal clone length for
 * COBOL-only projects before the detection parameters are built from the fields.
 */
package org.solmerio.engine.index.configuration.analyses;

import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.code_clones.CloneChunkIndexSynchronizer;
import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.code_clones.CloneListIndex;
import org.solmerio.engine.index.code_clones.CloneSynchronizer;
import org.solmerio.engine.index.code_clones.CloneWiaUtils;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Enables cloning analysis */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/** The default minimal length for clones (statements). */
	private static final int DEFAULT_CLONE_MIN_LENGTH = 10;

	/** COBOL variant of {@link #DEFAULT_CLONE_MIN_LENGTH}. */
	private static final int DEFAULT_CLONE_MIN_LENGTH_COBOL = 20;

	/**
	 * Default for cloneClassSizeLimit, which is passed to the synchronizer trigger as
	 * "clone-class-size-limit".
	 */
	private static final int DEFAULT_CLONE_CLASS_SIZE_LIMIT = 50;

	/**
	 * Chunk length passed to the chunk-index trigger when gaps are not allowed;
	 * determineChunkLength picks between this and the gapped value.
	 */
	private static final int CLONE_INDEX_CHUNK_SIZE = 5;
	/**
	 * Shorter chunk length used when allowGaps is true.
	 */
	private static final int CLONE_INDEX_CHUNK_SIZE_GAPPED = 3;

	/** Path to the description file for clones. */
	public static final String CLONE_DESCRIPTION_PATH = "cqse-clone.md";

	/** Path to the description file for specification clones. */
	private static final String SPECIFICATION_CLONE_DESCRIPTION_PATH = "cqse-specification-clone.md";

	/** Minimal length of clones (statements) */
	@ConfigExposed(name = "Minimal clone length", description = "The minimal length of detected clones in statements.")
	private int cloneMinLength = DEFAULT_CLONE_MIN_LENGTH;

	/** Maximal number of instances of clones */
	@ConfigExposed(name = "Clone instance limit", visibility = EConfigVisibility.EXPERT, description = "Clone classes with more than the given number of clone instances will not be reported. Note that very large clone classes will increase the memory consumption and run-time significantly. If clones are potentially lost due to these settings, this will be shown in the worker log.")
	private int cloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	/** List of patterns for paths that will be ignored */
	@ConfigExposed(name = "Exclude Path Patterns", visibility = EConfigVisibility.EXPERT, description = "List of ant patterns for which paths should be ignored in the clone detection. (e.g. **/Foo.java)")
	private List<String> ignorePatternList = CollectionUtils.emptyList();

	/** Flag indicating whether to support gaps in clones (statements) */
	@ConfigExposed(name = "Allow gaps", description = "Whether to allow gaps in the detected clones.", visibility = EConfigVisibility.EXPERIMENTAL)
	private boolean allowGaps = false;

	/** Flag indicating whether to include clones from closed spec items. */
	@ConfigExposed(name = "Include closed spec items", description = "Whether to include clones in closed spec items.", visibility = EConfigVisibility.EXPERT)
	private boolean includeClosedSpecItems = false;

	/**
	 * The filename of the architecture description including the to-be detected
	 * components
	 */
	@ConfigExposed(name = "Cross Component Clones: Architecture filename", description = "The path of the architecture file that defines the components to be used for cross component clone detection", visibility = EConfigVisibility.EXPERT)
	private String crossComponentArchitectureFilename = "cross-component-clones.architecture";

	/**
	 * Whether to disable movement tracking based on cloning. If this is
	 * <code>false</code>, cloning will still be performed even if no analyses
	 * depend on it (prerequisite for tracking).
	 */
	@ConfigExposed(name = "Disable clone-based move tracking", description = "Disables the clone-based tracking of file moves (will only be disabled if clone detection is disabled).", visibility = EConfigVisibility.EXPERT)
	private boolean disableOriginAnalysis = false;

	/**
	 * Its enablement controls the hidden "units" metric, the clone-coverage ratio metric and
	 * isCloningEnabled.
	 */
	private final MetricDescriptor cloneCoverageMetric = new MetricDescriptor("Clone Coverage",
			"The relative amount of statements covered by at least one clone.");

	/**
	 * Starts disabled and at expert visibility. Enabling it also turns on cross-component
	 * reporting in the synchronizer trigger.
	 */
	private final MetricDescriptor crossComponentCloneCoverageMetric = new MetricDescriptor(
			"Cross Component Clone Coverage",
			"The relative amount of statements covered by at least one cross component clone.", false,
			EConfigVisibility.EXPERT);

	/**
	 * Also starts disabled at expert visibility. Despite the name, it feeds
	 * isCrossComponentCloneDetectionEnabled too, so enabling it adds the architecture filename
	 * parameter.
	 */
	private final MetricDescriptor intraComponentCloneCoverageMetric = new MetricDescriptor(
			"Intra Component Clone Coverage",
			"The relative amount of statements covered by at least one intra component clone.", false,
			EConfigVisibility.EXPERT);

	/**
	 * Applies to every language except those returned by WiaUtils.getWiaEnabledLanguages(). The
	 * description is loaded when the field is initialized, so if the description resource is
	 * absent, orElseThrow makes constructing this configuration fail.
	 */
	private final FindingDescriptor cloneFinding = new FindingDescriptor("Clones", EAnalysisTool.MELNEVO,
			CollectionUtils.differenceSet(EnumSet.allOf(ELanguage.class), WiaUtils.getWiaEnabledLanguages()),
			EFindingEnablement.YELLOW,
			CheckDescriptionLoader.getCheckDescription(getClass(), CLONE_DESCRIPTION_PATH).orElseThrow());

	/**
	 * Has the same name "Clones" as cloneFinding but covers the languages from CloneWiaUtils; the
	 * two are kept apart by the schema entry names they are registered under.
	 */
	private final FindingDescriptor specificationCloneFinding = new FindingDescriptor("Clones",
			EAnalysisTool.MELNEVO, CloneWiaUtils.getSupportedLanguages(), EFindingEnablement.YELLOW, CheckDescriptionLoader
			.getCheckDescription(getClass(), SPECIFICATION_CLONE_DESCRIPTION_PATH).orElseThrow());

	/**
	 * Shares the language set and description file with cloneFinding but starts with enablement
	 * OFF and expert visibility.
	 */
	private final FindingDescriptor crossComponentCloneFinding = new FindingDescriptor("Cross Component Clones",
			"Cross Component Clones", EAnalysisTool.MELNEVO,
			CollectionUtils.differenceSet(EnumSet.allOf(ELanguage.class), WiaUtils.getWiaEnabledLanguages()),
			EFindingEnablement.OFF, EConfigVisibility.EXPERT,
			CheckDescriptionLoader.getCheckDescription(getClass(), CLONE_DESCRIPTION_PATH).orElseThrow());

	/**
	 * Setup.
	 */
	public CloningConfiguration() {
		// The property descriptions use "statements" for code clones, while the specification
		// variant below uses "words" for the same three property names.
		cloneFinding.setPropertyDescription("Instances",
				"The number of instances of the clone, i.e., in how many locations in the source code does the fragment exist.");
		cloneFinding.setPropertyDescription("Length",
				"The length of the clone, i.e., how many statements are duplicated.");
		cloneFinding.setPropertyDescription("Gaps",
				"The maximal number of different statements between any pair of the cloned fragments.");
		specificationCloneFinding.setPropertyDescription("Instances",
				"The number of instances of the clone, i.e., in how many locations does the fragment exist.");
		specificationCloneFinding.setPropertyDescription("Length",
				"The length of the clone, i.e., how many words are duplicated.");
		specificationCloneFinding.setPropertyDescription("Gaps",
				"The maximal number of different words between any pair of the cloned fragments.");

		// Runs last, after all field initializers and property descriptions are set.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Indexes and metric schema entries are created before the triggers that are set up
		// further down.
		createIndexes(proxy);
		createCloneCoverageMetrics(proxy);

		// Three separate findings schema entries in the "Redundancy" group, registered whatever
		// their enablement.
		proxy.addFindingsSchemaEntry("Redundancy", "Clones", cloneFinding);
		proxy.addFindingsSchemaEntry("Redundancy", "Specification Clones", specificationCloneFinding);
		proxy.addFindingsSchemaEntry("Redundancy", "Cross Component Clones", crossComponentCloneFinding);

		// Computed once so that both trigger decisions below use the same answer.
		boolean isCloningEnabled = isCloningEnabled();
		// The chunk-index triggers are skipped only when move tracking is disabled and every clone
		// metric and finding is off. For example, with everything off but disableOriginAnalysis
		// false, they are still created.
		if (!disableOriginAnalysis || isCloningEnabled) {
			// if the tracking is enabled, theoretically cloning could still
			// be disabled
			createCloneChunkIndexTrigger(proxy);
		}
		// The detection trigger needs the chunk-index triggers, and whenever this condition holds,
		// the condition above holds too.
		if (isCloningEnabled) {
			createCloneSynchronizerTrigger(proxy);
		}
	}

	/**
	 * True if any of the three coverage metrics or any of the three clone findings is enabled.
	 */
	private boolean isCloningEnabled() {
		return cloneCoverageMetric.isMetricEnabled() || cloneFinding.getEnablement().isEnabled()
				|| specificationCloneFinding.getEnablement().isEnabled()
				|| crossComponentCloneCoverageMetric.isMetricEnabled()
				|| intraComponentCloneCoverageMetric.isMetricEnabled()
				|| crossComponentCloneFinding.getEnablement().isEnabled();
	}

	/** Creates the trigger that calculates the clone hash index. */
	private void createCloneChunkIndexTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Receives the chunk length and the same ignore patterns that the synchronizer gets, so
		// both steps see the same set of paths.
		proxy.createTrigger(new TriggerBuilder(CloneChunkIndexSynchronizer.class)
				.addBlockParameter("chunk-length", String.valueOf(determineChunkLength()))
				.addBlockParameters("ignored-pattern", ignorePatternList));
		// The inverter trigger has OUTPUT_ISOLATED concurrency, unlike the synchronizer's
		// PARALLEL.
		proxy.createTrigger(new TriggerBuilder(CloneChunkIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Determines the chunk length for clone detection based on the settings. */
	private int determineChunkLength() {
		// For example, allowGaps false gives 5 and allowGaps true gives 3.
		int chunkLength = CLONE_INDEX_CHUNK_SIZE;
		if (allowGaps) {
			chunkLength = CLONE_INDEX_CHUNK_SIZE_GAPPED;
		}
		return chunkLength;
	}

	/** Adds all parameters for clone detection/synchronization. */
	private void addDetectionConstraintParameters(TriggerBuilder cloneAnalysisStep) {
		// Every value is passed as a string; booleans become "true" or "false".
		cloneAnalysisStep.addBlockParameter("min-clone-length", String.valueOf(cloneMinLength));
		cloneAnalysisStep.addBlockParameter("clone-class-size-limit", String.valueOf(cloneClassSizeLimit));
		cloneAnalysisStep.addBlockParameter("allow-gaps", String.valueOf(allowGaps));
		cloneAnalysisStep.addBlockParameter("include-closed-spec-items", String.valueOf(includeClosedSpecItems));
		// A multi-valued parameter, so an empty ignore list adds no pattern values.
		cloneAnalysisStep.addBlockParameters("ignored-pattern", ignorePatternList);
	}

	/**
	 * Creates the clone synchronizer trigger that performs the clone detection.
	 */
	private void createCloneSynchronizerTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Uses PARALLEL concurrency; the parameters are added before the builder is handed to the
		// proxy.
		TriggerBuilder cloneSynchronizer = new TriggerBuilder(CloneSynchronizer.class, ETriggerConcurrency.PARALLEL);
		addDetectionConstraintParameters(cloneSynchronizer);

		// The flag is always sent, as "true" or "false", but the architecture filename is sent
		// only when it is true.
		boolean crossComponentCloneDetectionEnabled = isCrossComponentCloneDetectionEnabled();
		cloneSynchronizer.addBlockParameter("report-cross-component-clones",
				String.valueOf(crossComponentCloneDetectionEnabled));
		if (crossComponentCloneDetectionEnabled) {
			cloneSynchronizer.addBlockParameter("cross-component-clones-architecture",
					crossComponentArchitectureFilename);
		}
		proxy.createTrigger(cloneSynchronizer);
	}

	/**
	 * True if either cross-component item or the intra-component coverage metric is enabled.
	 */
	private boolean isCrossComponentCloneDetectionEnabled() {
		return crossComponentCloneCoverageMetric.isMetricEnabled()
				|| crossComponentCloneFinding.getEnablement().isEnabled()
				|| intraComponentCloneCoverageMetric.isMetricEnabled();
	}

	/**
	 * Registers the hidden metrics and ratio metrics that the enabled coverage metrics need in the
	 * code metric schema.
	 */
	private void createCloneCoverageMetrics(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();

		// The shared hidden "units" metric is the denominator for all three ratio metrics, so it
		// is registered once whenever any of them is on.
		if (cloneCoverageMetric.isMetricEnabled() || crossComponentCloneCoverageMetric.isMetricEnabled()
				|| intraComponentCloneCoverageMetric.isMetricEnabled()) {

			// Each local MetricDefs class holds only string keys. Its "units" value must match the
			// key registered here for the division sources to line up.
			class MetricDefs {
				private static final String UNITS = "units";
			}

			// Summed over directories and marked as both a size metric and hidden.
			schema.addNumericMetric(MetricDefs.UNITS, "Units", "Number of Units",
					MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.SIZE_METRIC, EMetricProperty.HIDDEN);
		}

		// Only the plain clone coverage needs the "cloned-units" counter.
		if (cloneCoverageMetric.isMetricEnabled()) {
			class MetricDefs {
				private static final String CLONED_UNITS = "cloned-units";
				private static final String UNITS = "units";
			}

			schema.addNumericMetric(MetricDefs.CLONED_UNITS, "Cloned Units",
					"Number of units that are part of at least one clone",
					MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

			// Built with cloned-units as the first key and units as the second key of
			// createDivisionMetricSource. Its aggregation is NONE, so the ratio is taken from the
			// summed counts rather than summed itself.
			schema.addMetric("clone-coverage",
					schema.createDivisionMetricSource(MetricDefs.CLONED_UNITS, MetricDefs.UNITS), "Clone Coverage",
					"The relative amount of statements covered by at least one clone.", EMetricValueType.NUMERIC,
					MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC);
		}

		// Each component-specific pair is added only when its own metric is enabled.
		if (crossComponentCloneCoverageMetric.isMetricEnabled()) {
			addCrossComponentCloneCoverageMetric(schema);
		}
		if (intraComponentCloneCoverageMetric.isMetricEnabled()) {
			addIntraComponentCloneCoverageMetric(schema);
		}
	}

	/**
	 * Adds a hidden summed counter and a ratio over the shared "units" key, which must already be
	 * registered by the caller.
	 */
	private static void addIntraComponentCloneCoverageMetric(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		class MetricDefs {
			private static final String INTRA_COMPONENT_CLONED_UNITS = "intra-component-cloned-units";
			private static final String UNITS = "units";
		}

		schema.addNumericMetric(MetricDefs.INTRA_COMPONENT_CLONED_UNITS, "Intra Component Cloned Units",
				"Number of units that are part of at least one intra component clone",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		// The metric key repeats "clone" in "clone-clone-coverage"; stored data refers to this
		// exact key.
		schema.addMetric("intra-component-clone-clone-coverage",
				schema.createDivisionMetricSource(MetricDefs.INTRA_COMPONENT_CLONED_UNITS, MetricDefs.UNITS),
				"Intra Component Clone Coverage",
				"The relative amount of statements covered by at least one intra component clone.",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC);
	}

	/**
	 * Same pattern as the intra-component method, using its own counter key.
	 */
	private static void addCrossComponentCloneCoverageMetric(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		class MetricDefs {
			private static final String CROSS_COMPONENT_CLONED_UNITS = "cross-component-cloned-units";
			private static final String UNITS = "units";
		}

		schema.addNumericMetric(MetricDefs.CROSS_COMPONENT_CLONED_UNITS, "Cross Component Cloned Units",
				"Number of units that are part of at least one cross component clone",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		// The key also repeats "clone" and must be kept as written for existing references.
		schema.addMetric("cross-component-clone-clone-coverage",
				schema.createDivisionMetricSource(MetricDefs.CROSS_COMPONENT_CLONED_UNITS, MetricDefs.UNITS),
				"Cross Component Clone Coverage",
				"The relative amount of statements covered by at least one cross component clone.",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC);
	}

	/**
	 * Creates all enabled indexes.
	 */
	private static void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// All four indexes are created unconditionally, even when no clone trigger is created.
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createProjectIndex(CloneListIndex.class);
		proxy.createProjectIndex(CloneClassIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// This and the global move-tracking option are registered before the language check, so
		// they appear even for projects without a clone-capable language.
		template.registerConfiguration(this);
		template.registerGlobalOption(getOptionForField("disableOriginAnalysis"));

		// Returns early only when the project has neither a code language nor a language supported
		// for specification clones.
		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages)
				&& !CloneWiaUtils.containsSupportedLanguage(languages)) {
			return;
		}

		// Only a project whose sole language is COBOL gets 20. For example, {COBOL} gives 20,
		// while {COBOL, JAVA} keeps 10. The field is changed before the option items below are
		// built and before addDetectionConstraintParameters reads it.
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			cloneMinLength = DEFAULT_CLONE_MIN_LENGTH_COBOL;
		}

		// Code languages get the code-clone group, including the cross-component items and the
		// architecture filename.
		if (IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			template.registerConfigurationItems("Code Clones", "Redundancy",
					Arrays.asList(getOptionForField("cloneMinLength"), getOptionForField("cloneClassSizeLimit"),
							getOptionForField("allowGaps"), getOptionForField("ignorePatternList"),
							cloneCoverageMetric, crossComponentCloneCoverageMetric,
							intraComponentCloneCoverageMetric, cloneFinding, crossComponentCloneFinding,
							getOptionForField("crossComponentArchitectureFilename")));
		}
		// A project can get both groups. The shared options, such as cloneMinLength, are the same
		// fields, so the groups cannot hold different values.
		if (CloneWiaUtils.containsSupportedLanguage(languages)) {
			template.registerConfigurationItems("Specification Clones", "Redundancy",
					Arrays.asList(getOptionForField("cloneMinLength"), getOptionForField("cloneClassSizeLimit"),
							getOptionForField("allowGaps"), getOptionForField("includeClosedSpecItems"),
							getOptionForField("ignorePatternList"), cloneCoverageMetric, specificationCloneFinding));
		}

	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// Reports this as a core configuration.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Declares CoreMetricConfiguration as the only required configuration.
		return Collections.singletonList(CoreMetricConfiguration.class);
	}

}
