/*
 * Configures a project's structure analysis, which covers file size, longest method length,
 * nesting depth and cyclomatic complexity, each with thresholds, optional assessment metrics and a
 * finding type. registerQualityIndicators registers the settings with a configuration template.
 * Before doing so it may change state: it disables LOC metrics for projects without code languages
 * and scales the method length and file size thresholds for pure COBOL projects. configureProject
 * turns the current field values into metric schema entries, finding schema entries and one
 * parallel trigger for StructuringAnalysis that receives flags and thresholds as string block
 * parameters. Both paths read and write the same mutable fields, so changes made by
 * registerQualityIndicators show up in anything configureProject later builds on this instance.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.analysis.structure.StructuringAnalysis;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.metrics.AssessedRange;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Configuration for the structuring analysis */
public class StructuringConfiguration extends AnalysisConfigurationBase {

	/** Name of the Nesting Depth analysis group */
	public static final String NESTING_DEPTH_ANALYSIS_GROUP_NAME = "Nesting Depth";

	/** Nesting depth (refactoring) finding type id */
	public static final String NESTING_DEPTH_TYPE_ID = IndexFinding
			.makeFindingTypeId("Metric Violations", "Nesting Depth");

	/** Method length finding id */
	public static final String METHOD_LENGTH_TYPE_ID = IndexFinding
			.makeFindingTypeId("Metric Violations", "LSL");

	/** Complexity finding id */
	public static final String COMPLEXITY_TYPE_ID = IndexFinding.makeFindingTypeId(
			"Metric Violations", "Cyclomatic Complexity");

	/** Name of the lines of code metric category */
	public static final String LOC_METRIC = "loc";

	/** Name of the source lines of code metric category */
	public static final String SLOC_METRIC = "sloc";

	/** Name of the flag for disabling LOC metrics */
	public static final String DISABLE_LOC_METRICS_CONFIG_NAME = "Disable LOC metrics";

	/** Whether to disable LOC metrics occurrences */
	@ConfigExposed(name = DISABLE_LOC_METRICS_CONFIG_NAME, description = "Diables calculation of LOC and SLOC.", visibility = EConfigVisibility.EXPERT)
	private boolean disableLocMetrics = false;

	// region File Size

	/** Whether to measure lines of code using SLOC metrics */
	@ConfigExposed(name = "SLOC-Based", description = "Measure file size in SLOC instead of LOC.")
	private boolean fileSizeSLOCBased = true;

	/** File size thresholds */
	@ConfigExposed(name = "Thresholds", description = "Thresholds for file size.")
	private NumericThresholds fileSizeThresholds = new NumericThresholds(300, 750);

	/** Aggregated file size assessment */
	private final MetricDescriptor fileSizeAssessmentMetric = new MetricDescriptor("File Size Assessment", "Assessment metric for the file size " +
			"which measures what fraction of the code is part of long files.");

	/** Whether to assess file size using SLOC */
	@ConfigExposed(name = "File Size Assessment is SLOC-Based", description = "Measure file " +
			"size for file size assessment in SLOC instead of LOC.")
	private boolean fileSizeAssessmentMetricSLOCBased = true;

	/** File size finding */
	private final FindingDescriptor fileSizeFinding = new FindingDescriptor("Long File",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
			EFindingEnablement.AUTO, CheckDescriptionLoader.getCheckDescription(StructuringConfiguration.class, "cqse-file-size.md").orElseThrow());

	// endregion

	// region Method Length

	/** Whether to measure method length in using SLOC metrics */
	@ConfigExposed(name = "SLOC-Based", description = "Measure method length in SLOC instead of LOC.")
	private boolean methodLengthSLOCBased = true;

	/** Whether to measure method length in using Statements. */
	@ConfigExposed(name = "Statements-Based", description = "Measure method length by counting the number of " +
			"Statements instead of LOC or SLOC.")
	private boolean methodLengthNumberOfStatements = false;

	/** Method length thresholds */
	@ConfigExposed(name = "Method Length Thresholds", description = "Thresholds for method length.")
	private NumericThresholds methodLengthThresholds = new NumericThresholds(30, 75);

	/** Method length metric */
	private final MetricDescriptor methodLengthMetric = new MetricDescriptor("Method Length", "The length of the longest method per file.");

	/** Aggregated method length assessment */
	private final MetricDescriptor methodLengthAssessmentMetric = new MetricDescriptor("Method Length Assessment", "Assessment metric for the method length " +
			"which measures what fraction of the code is part of long methods.");

	/** Whether to assess method length using SLOC */
	@ConfigExposed(name = "Method Length Assessment is SLOC-Based", description = "Measure size for method length " +
			"assessment in SLOC instead of LOC.")
	private boolean methodLengthAssessmentMetricSLOCBased = true;

	/** Whether to assess method length using method-based aggregation. */
	@ConfigExposed(name = "Method Length Assessment is Method-Based", description = "Aggregate method length assessment by method instead of by file.")
	private boolean methodLengthAssessmentMetricMethodBased = true;

	/** Method length finding */
	private final FindingDescriptor methodLengthFinding = new FindingDescriptor("Long Method",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
			EFindingEnablement.AUTO, CheckDescriptionLoader.getCheckDescription(StructuringConfiguration.class, "cqse-method-length.md").orElseThrow());

	// endregion

	// region Nesting-Depth

	/** Nesting depth thresholds */
	@ConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);

	/** Maximum nesting depth metric */
	private final MetricDescriptor nestingDepthMetric = new MetricDescriptor("Nesting Depth", "The deepest nesting per file.");

	/** Aggregated nesting depth assessment */
	private final MetricDescriptor nestingDepthAssessmentMetric = new MetricDescriptor("Nesting Depth Assessment",
			"Assessment metric for the nesting depth which measures what fraction of the code is part of deeply nested methods.");

	/** Whether to assess nesting depth using SLOC */
	@ConfigExposed(name = "Nesting Depth Assessment is SLOC-Based", description = "Measure size for nesting depth " +
			"assessment in SLOC instead of LOC.")
	private boolean nestingDepthAssessmentMetricSLOCBased = true;

	/** Whether to assess nesting depth using method-based aggregation. */
	@ConfigExposed(name = "Nesting Depth Assessment is Method-Based", description = "Aggregate nesting depth assessment by method instead of by file.")
	private boolean nestingDepthAssessmentMetricMethodBased = true;

	/** Nesting depth finding */
	private final FindingDescriptor nestingDepthFinding = new FindingDescriptor("Deep Nesting",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
			EFindingEnablement.AUTO, CheckDescriptionLoader.getCheckDescription(StructuringConfiguration.class, "cqse-nesting-depth.md").orElseThrow());

	// endregion

	// region Cyclomatic Complexity

	/** Cyclomatic complexity thresholds */
	@ConfigExposed(name = "Cyclomatic Complexity Thresholds", description = "Thresholds for cyclomatic complexity.")
	private NumericThresholds complexityThresholds = new NumericThresholds(10, 20);

	/** Maximum cyclomatic complexity metric */
	private final MetricDescriptor complexityMetric = new MetricDescriptor("Cyclomatic Complexity", "The deepest cyclomatic complexity per file.");

	/** Aggregated cyclomatic complexity assessment */
	private final MetricDescriptor complexityAssessmentMetric = new MetricDescriptor("Cyclomatic Complexity Assessment",
			"Assessment for cyclomatic complexity per file.");

	/** Whether to assess cyclomatic complexity using SLOC */
	@ConfigExposed(name = "Cyclomatic Complexity Assessment is SLOC-Based", description = "Measure size for cyclomatic complexity " +
			"assessment in SLOC instead of LOC.")
	private boolean complexityAssessmentMetricSLOCBased = true;

	/** Whether to assess cyclomatic complexity using method-based aggregation. */
	@ConfigExposed(name = "Cyclomatic Complexity Assessment is Method-Based", description = "Aggregate cyclomatic complexity " +
			"assessment by method instead of by file.")
	private boolean complexityAssessmentMetricMethodBased = true;

	/** Cyclomatic complexity finding */
	private final FindingDescriptor complexityFinding = new FindingDescriptor("High Cyclomatic Complexity",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class),
			EFindingEnablement.AUTO, "High cyclomatic complexity indicates methods with many control " +
			"structures, such as conditionals and loops. These complicate the understanding of the method and require " +
			"lots of test cases to cover properly.\n\nTo resolve high complexity, you can extract methods for specific parts " +
			"of the code.");

	// endregion

	/** Constructor */
	public StructuringConfiguration() {
		// Every one of the four finding types gets the same description for a property named
		// "Value", so findings of all four kinds describe that property alike.
		for (FindingDescriptor findingDescriptor : Arrays.asList(fileSizeFinding, methodLengthFinding, nestingDepthFinding,
				complexityFinding)) {
			findingDescriptor.setPropertyDescription("Value", "The actual value of the metric.");
		}
		// autoExpose runs last, after the loop has finished setting up the finding descriptors.
		autoExpose();
	}

	// region Project definition

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Builds the project in four steps on the same proxy: metric entries in the code metric
		// schema, the language metric, the finding types, and last the trigger carrying the
		// settings to StructuringAnalysis. Each step reads the fields as they are at this call.
		createStructuringMetrics(proxy.getCodeMetricSchema());
		// createLanguageMetric is static and reads no settings, so the language metric is added
		// whatever the flags say.
		createLanguageMetric(proxy.getCodeMetricSchema());
		createFindings(proxy);
		createTriggers(proxy);
	}

	/** Creates the triggers */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// A single trigger runs StructuringAnalysis with parallel concurrency. Every setting it
		// needs travels as a string block parameter, so booleans are written as "true" or "false".
		TriggerBuilder metricsSynchronizer = new TriggerBuilder(StructuringAnalysis.class,
				ETriggerConcurrency.PARALLEL);
		// Only the method length flags and the assessment size flags are passed. The file size
		// SLOC flags and the method-based aggregation flags are used only when building the metric
		// schema and finding types.
		metricsSynchronizer.addBlockParameter("lsl-sloc-based", Boolean.toString(methodLengthSLOCBased));
		metricsSynchronizer.addBlockParameter("lsl-statement-based", Boolean.toString(methodLengthNumberOfStatements));
		metricsSynchronizer.addBlockParameter("lsl-assessment-sloc-based", Boolean.toString(methodLengthAssessmentMetricSLOCBased));
		metricsSynchronizer.addBlockParameter("nesting-assessment-sloc-based", Boolean.toString(nestingDepthAssessmentMetricSLOCBased));
		metricsSynchronizer.addBlockParameter("complexity-assessment-sloc-based", Boolean.toString(complexityAssessmentMetricSLOCBased));

		// File size thresholds go out twice, under the "loc" and the "sloc" prefix, so
		// loc-yellow-threshold and sloc-yellow-threshold always hold equal values whichever size
		// measure is selected.
		addThresholds(metricsSynchronizer, LOC_METRIC, fileSizeThresholds);
		addThresholds(metricsSynchronizer, SLOC_METRIC, fileSizeThresholds);
		addThresholds(metricsSynchronizer, "lsl", methodLengthThresholds);
		addThresholds(metricsSynchronizer, "nesting", nestingDepthThresholds);
		addThresholds(metricsSynchronizer, "complexity", complexityThresholds);
		proxy.createTrigger(metricsSynchronizer);
	}

	/** Adds thresholds for a given prefix to the trigger. */
	private static void addThresholds(TriggerBuilder metricsSynchronizer, String attributeNamePrefix,
									  NumericThresholds thresholds) {
		// Each thresholds pair becomes two parameters named prefix plus "-red-threshold" and
		// prefix plus "-yellow-threshold". With prefix "nesting" and the defaults this gives
		// nesting-red-threshold and nesting-yellow-threshold, holding the values 3 and 5 as
		// decimal strings.
		metricsSynchronizer.addBlockParameter(attributeNamePrefix + "-red-threshold",
				Integer.toString(thresholds.getRedThreshold()));
		metricsSynchronizer.addBlockParameter(attributeNamePrefix + "-yellow-threshold",
				Integer.toString(thresholds.getYellowThreshold()));
	}

	/** Create simple structure metrics entries */
	private void createStructuringMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The file count is added unconditionally and never hidden, unlike LOC and SLOC, which
		// depend on the disable flag.
		schema.addMetric("files", schema.createMetricIndexSource("elements"), "Files", "Number of Files",
				EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC,
				EMetricProperty.QUALITY_NEUTRAL);

		// LOC and SLOC stay in the schema even when disabled; createNumericMetric only appends
		// HIDDEN to their properties. The names "loc" and "sloc" therefore stay defined, and the
		// assessment metrics below use them as their size measure.
		createNumericMetric(LOC_METRIC, "Lines of Code", schema, EAggregation.SUM,
				!disableLocMetrics, EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL);

		createNumericMetric(SLOC_METRIC, "Source Lines of Code", schema, EAggregation.SUM,
				!disableLocMetrics, EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL);
		
		// The file size value metric is SLOC when fileSizeSLOCBased is set and LOC otherwise.
		// fileSizeAssessmentMetricSLOCBased chooses the size measure separately, so the value can
		// be SLOC while the size is LOC, or the reverse.
		String fileSizeValueMetric = LOC_METRIC;
		if (fileSizeSLOCBased) {
			fileSizeValueMetric = SLOC_METRIC;
		}
		// File size has no method-based option, so it always goes through the range-based
		// createAssessmentMetric. Its entry is named "sloc-assessment" or "loc-assessment" after
		// the value metric.
		createAssessmentMetric(fileSizeValueMetric, fileSizeAssessmentMetric, fileSizeThresholds,
				fileSizeAssessmentMetricSLOCBased, schema);

		// The three per-method metrics aggregate with MAX, so aggregating over several files keeps
		// the largest value rather than a total, while LOC and SLOC sum. No extra properties are
		// passed, so a disabled one ends up with HIDDEN as its only property.
		createNumericMetric("lsl", "Longest Method Length", schema, EAggregation.MAX,
				methodLengthMetric.isMetricEnabled());

		// The method length assessment is stored as "lsl-assessment". With the method-based flag
		// set (the default), it comes from the "lsl-method-assessment" index source instead of
		// being computed from ranges.
		createAssessmentMetricWithMethodAggregation("lsl", methodLengthAssessmentMetric,
				methodLengthThresholds, methodLengthAssessmentMetricSLOCBased,
				methodLengthAssessmentMetricMethodBased, "lsl-method-assessment", schema);

		createNumericMetric("nesting", "Maximum Nesting Depth", schema, EAggregation.MAX,
				nestingDepthMetric.isMetricEnabled());

		// Same pattern as method length, stored as "nesting-assessment" with
		// "nesting-method-assessment" as the method-based source.
		createAssessmentMetricWithMethodAggregation("nesting", nestingDepthAssessmentMetric,
				nestingDepthThresholds, nestingDepthAssessmentMetricSLOCBased,
				nestingDepthAssessmentMetricMethodBased, "nesting-method-assessment", schema);

		createNumericMetric("complexity", "Maximum Cyclomatic Complexity", schema,
				EAggregation.MAX, complexityMetric.isMetricEnabled());

		// Same pattern again, stored as "complexity-assessment" with
		// "complexity-method-assessment" as the method-based source.
		createAssessmentMetricWithMethodAggregation("complexity", complexityAssessmentMetric,
				complexityThresholds, complexityAssessmentMetricSLOCBased,
				complexityAssessmentMetricMethodBased, "complexity-method-assessment", schema);
	}
	
	/**
	 * Create language metric.
	 */
	private static void createLanguageMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The language metric holds strings and aggregates by UNION, so over several files it
		// combines the mapped languages instead of adding numbers.
		schema.addMetric("language", schema.createMetricIndexSource("language"), "Language",
				"Mapped Language of File", EMetricValueType.STRING, EAggregation.UNION,
				EMetricProperty.QUALITY_NEUTRAL);
	}

	/** Creates method-based or file-based assessment metric, depending on the useMethodBasedMetric flag. */
	private static void createAssessmentMetricWithMethodAggregation(String valueMetric,
			MetricDescriptor assessmentMetric, NumericThresholds thresholds, boolean sizeIsSLOCBased,
			boolean useMethodBasedMetric, String methodBasedMetricName, MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The method-based source is used only when the assessment metric is enabled and the flag
		// is set. A disabled metric reaches the else branch, where createAssessmentMetric returns
		// early, so no entry is made at all.
		if (assessmentMetric.isMetricEnabled() && useMethodBasedMetric) {
			// This branch does not consult the thresholds or the size flag. The trigger sends
			// those to the analysis as block parameters instead, for example the "lsl" thresholds
			// and lsl-assessment-sloc-based.
			schema.addMetric(valueMetric + "-assessment",
					schema.createMetricIndexSource(methodBasedMetricName),
					assessmentMetric.getName(), assessmentMetric.getDescription(), EMetricValueType.ASSESSMENT,
					EAggregation.SUM);
		} else {
			// Also reached when the method-based flag is off, giving the file-based assessment
			// built from ranges and a size metric.
			createAssessmentMetric(valueMetric, assessmentMetric, thresholds, sizeIsSLOCBased, schema);
		}
	}

	/** Creates an assessment metric based on the given attributes. */
	private static void createAssessmentMetric(String valueMetric, MetricDescriptor assessmentMetric,
			NumericThresholds thresholds, boolean sizeIsSLOCBased, MetricSchemaProxy schema) throws ProjectConfigurationException {
		// A disabled assessment metric gets no schema entry, unlike disabled numeric metrics,
		// which stay in the schema but hidden.
		if (!assessmentMetric.isMetricEnabled()) {
			return;
		}

		// Two ranges are listed: green from -1 up to the yellow threshold, and yellow from there
		// up to the red threshold; nothing is listed above the red threshold. With yellow at 300
		// and red at 750, a value of 100 lies in the green range and 500 in the yellow one. The
		// lower bound of -1 also puts a value of 0 in the green range.
		AssessedRange ranges[] = new AssessedRange[] {
				new AssessedRange(-1, thresholds.getYellowThreshold(),
						ETrafficLightColor.GREEN),
				new AssessedRange(thresholds.getYellowThreshold(),
						thresholds.getRedThreshold(), ETrafficLightColor.YELLOW) };

		// The size metric is only ever "loc" or "sloc", and createStructuringMetrics adds both
		// before any assessment metric.
		String sizeMetric = LOC_METRIC;
		if (sizeIsSLOCBased) {
			sizeMetric = SLOC_METRIC;
		}

		// The entry is named after the value metric, for example "complexity-assessment", which is
		// the same name the method-based branch uses, so only one of the two sources backs a given
		// name.
		schema.addMetric(valueMetric + "-assessment", schema.createAssessmentMetricSource(valueMetric,
				sizeMetric, ranges), assessmentMetric.getName(), assessmentMetric.getDescription(), EMetricValueType.ASSESSMENT, EAggregation.SUM);
	}

	/** Creates a numeric metric, which is hidden if it is not enabled. */
	private static void createNumericMetric(String name, String displayName, MetricSchemaProxy schema,
			EAggregation aggregation, boolean enabled, EMetricProperty... properties) throws ProjectConfigurationException {
		// A disabled metric is still added to the schema, just marked hidden.
		if (!enabled) {
			// The varargs array is copied into one a slot longer, because arrays cannot grow. With
			// SIZE_METRIC and QUALITY_NEUTRAL this gives those two plus HIDDEN; with no properties
			// it gives HIDDEN alone.
			properties = Arrays.copyOf(properties, properties.length + 1);
			properties[properties.length - 1] = EMetricProperty.HIDDEN;
		}
		// The display name doubles as the description, and the index source is named after the
		// metric itself, for example "nesting".
		schema.addMetric(name, schema.createMetricIndexSource(name), displayName, displayName,
				EMetricValueType.NUMERIC, aggregation, properties);
	}

	/**
	 * Creates findings.
	 */
	private void createFindings(ProjectCreationProxy proxy) {
		// The file size finding is filed under "Metric Violations" with a group set by
		// fileSizeSLOCBased: "SLOC" by default, otherwise "LoC". The other three use fixed type
		// ids built from the same category, and method length stays under "LSL" whatever its own
		// SLOC or statement flags say.
		String fileSizeFindingsGroup = "LoC";
		if (fileSizeSLOCBased) {
			fileSizeFindingsGroup = "SLOC";
		}
		proxy.addFindingsSchemaEntry("Metric Violations",
				fileSizeFindingsGroup, fileSizeFinding);
		proxy.addFindingsSchemaEntry(METHOD_LENGTH_TYPE_ID, methodLengthFinding);
		proxy.addFindingsSchemaEntry(NESTING_DEPTH_TYPE_ID, nestingDepthFinding);
		proxy.addFindingsSchemaEntry(COMPLEXITY_TYPE_ID, complexityFinding);
	}

	// endregion

	@Override
	public boolean isCoreConfiguration() {
		// Returns true with no condition on any setting.
		return true;
	}

	/**
	 * Registers this configuration and its settings with the template, first changing fields when
	 * the language set calls for it. The changes stay on this instance, so they also shape any
	 * schema and trigger parameters built afterwards from the same fields.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
		
		// if the project contains no source code at all, disable LOC metrics
		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			// The field is set before its option is registered, so the option is registered while
			// the flag reads true. createStructuringMetrics will then mark LOC and SLOC hidden.
			disableLocMetrics = true;
			template.registerGlobalOption(getOptionForField("disableLocMetrics"));
			// The early return skips the COBOL check and all four structure groups, so a project
			// without code languages gets only the configuration and the disable option.
			return;
		}

		// Only a language set containing exactly COBOL qualifies; COBOL mixed with any other
		// language keeps the default thresholds. Nesting depth and complexity thresholds are never
		// scaled here.
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			// make thresholds two times higher if project is pure COBOL.
			methodLengthThresholds.multiply(2);
			// Any result of multiply is discarded, so the scaling takes effect through the
			// threshold objects held in the fields, which the trigger parameters and assessment
			// ranges are built from.
			fileSizeThresholds.multiply(2);
		}

		// Each register method adds one group of items. The strings passed to getOptionForField
		// match field names of this class exactly, so renaming a field means updating them.
		registerFileSize(template);
		registerMethodLength(template);
		registerNestingDepth(template);
		registerCyclomaticComplexity(template);
	}

	/** Register file size */
	private void registerFileSize(ConfigurationTemplate template) {
		// The file size group lists the assessment metric but no plain metric descriptor, since
		// this class has none for file size.
		template.registerConfigurationItems("File Size", "Structure", Arrays.<ConfigurationItemBase>asList(fileSizeAssessmentMetric,
				getOptionForField("fileSizeAssessmentMetricSLOCBased"),
				getOptionForField("fileSizeThresholds"), fileSizeFinding, getOptionForField("fileSizeSLOCBased")));
	}

	/** Register method length */
	private void registerMethodLength(ConfigurationTemplate template) {
		// Method length lists both the SLOC flag and the statement flag; the trigger passes them
		// separately as lsl-sloc-based and lsl-statement-based.
		template.registerConfigurationItems("Method Length", "Structure",
				Arrays.<ConfigurationItemBase>asList(methodLengthMetric,
						methodLengthAssessmentMetric,
						getOptionForField("methodLengthAssessmentMetricMethodBased"),
						getOptionForField("methodLengthAssessmentMetricSLOCBased"),
						getOptionForField("methodLengthThresholds"), methodLengthFinding,
						getOptionForField("methodLengthSLOCBased"),
						getOptionForField("methodLengthNumberOfStatements")));
	}

	/** Register nesting depth */
	private void registerNestingDepth(ConfigurationTemplate template) {
		// Nesting depth has no option to choose its value measure, so only the metric, the
		// assessment settings, the thresholds and the finding appear.
		template.registerConfigurationItems("Nesting Depth", "Structure",
				Arrays.<ConfigurationItemBase>asList(nestingDepthMetric,
						nestingDepthAssessmentMetric,
						getOptionForField("nestingDepthAssessmentMetricMethodBased"),
						getOptionForField("nestingDepthAssessmentMetricSLOCBased"),
						getOptionForField("nestingDepthThresholds"), nestingDepthFinding));

	}

	/** Register cyclomatic complexity */
	private void registerCyclomaticComplexity(ConfigurationTemplate template) {
		// Unlike the other three groups, complexity is registered with null instead of "Structure"
		// as the second argument.
		template.registerConfigurationItems("Cyclomatic Complexity", null,
				Arrays.<ConfigurationItemBase>asList(complexityMetric, complexityAssessmentMetric,
						getOptionForField("complexityAssessmentMetricMethodBased"),
						getOptionForField("complexityAssessmentMetricSLOCBased"),
						getOptionForField("complexityThresholds"), complexityFinding));
	}
}
