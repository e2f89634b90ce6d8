/*
 * Builds the configuration for the comment analysis: exposed options, finding descriptors and
 * metric descriptors. registerQualityIndicators places these items into template groups, but only
 * the groups that the project's languages support, and it may replace the default
 * interface-comment selector with one suited to the languages. configureProject then turns the
 * same fields into a parallel CommentAnalysis trigger whose string block parameters carry the
 * options and the enablement flags. It also adds character and completeness metrics to the code
 * metric schema and registers ten findings schema entries under "Comments". Both paths read the
 * same descriptor fields, so a finding's enablement decides both its template visibility and
 * whether the trigger switches on the sub-analysis that produces it.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.analysis.comments.CommentAnalysis;
import org.solmerio.engine.index.analysis.comments.CommentClassificationAnalysisBase;
import org.solmerio.engine.index.analysis.comments.CommentCompletenessAnalyzerBase;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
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
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds each comment option and descriptor as an instance field, so one object serves both
 * template registration and project creation.
 */
public class CommentAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Display name of the selector option; the same string is the name given to the exposed
	 * interfaceCommentCompletenessSelector field.
	 */
	public static final String REQUIRED_INTERFACE_COMMENTS_SELECTOR = "Required interface comments";
	/**
	 * Used as the name of interfaceCommentCompletenessFinding as well as this public constant.
	 */
	public static final String INTERFACE_COMMENT_COMPLETENESS_OPTION = "Interface comment completeness";
	private static final String INTERFACE_COMMENTS_MUST_BE_DOC_COMMENTS = "Interface comments must be doc comments";
	/**
	 * Reduced selector used only when the project's sole language is C or C++.
	 */
	private static final String CPP_HEADER_COMMENTING_STYLE_SELECTOR_EXPRESSION = "type | (public & (attribute | (method & declaration)))";
	/**
	 * Default selector applied when JavaScript is the project's only language.
	 */
	public static final String JAVASCRIPT_DEFAULT_SELECTOR_EXPRESSION = "(public | default | export) & (type | method | attribute) & !subtype(constructor) & !override";
	/**
	 * Default selector applied when C# is the project's only language; unlike the general default
	 * it asks for properties instead of attributes.
	 */
	private static final String CS_DEFAULT_SELECTOR_EXPRESSION = "public & (type | method | property) & !(simpleGetter | simpleSetter | annotated(Override) | override)";
	/**
	 * Selector applied when Python is the project's only language; mixed Python projects get a
	 * combined expression built in setSelectorForInterfaceCommentsPython.
	 */
	private static final String PYTHON_DEFAULT_SELECTOR_EXPRESSION = "type | method";

	/**
	 * The languages of this finding are the keys of CommentClassificationAnalysisBase.CLASSIFIERS,
	 * not getSupportedLanguages() as for the other classification findings.
	 */
	private final FindingDescriptor commentedCodeFinding = new FindingDescriptor(
			"Commented-out code", EAnalysisTool.MELNEVO,
			CommentClassificationAnalysisBase.CLASSIFIERS.keySet(),
			EFindingEnablement.YELLOW,
			"Commented-out code makes it hard for a reader to determine "
					+ "whether the code can be deleted or is just commented out temporarily. "
					+ "In the context of version control systems, commented-out code should not be necessary. "
					+ "Detecting commented-out code is performed heuristically, by looking for code-like patterns, "
					+ "such as trailing semicolons or many operators. If your commenting style uses these frequently "
					+ "also for non-code comments, consider disabling this check.");

	/** Metrics **/
	private final MetricDescriptor commentRatioMetric = new MetricDescriptor(
			"Comment ratio", "The comment ratio on the character level.", false);

	/**
	 * The overall completeness assessment; unlike the three per-element assessments below, it is
	 * always offered in the completeness group and is not gated behind the audit feature toggle.
	 */
	private final MetricDescriptor commentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment",
			"An assessment for the completeness of the interface documentation.");

	/**
	 * Controls the "comment-completeness-methods" schema metric and also counts toward enabling
	 * the completeness analysis in createTrigger.
	 */
	private final MetricDescriptor methodCommentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment for Methods",
			"An assessment for the completeness of the interface documentation for methods.",
			false);

	/**
	 * Controls the "comment-completeness-attributes" schema metric and also counts toward enabling
	 * the completeness analysis.
	 */
	private final MetricDescriptor attributesCommentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment for Attributes",
			"An assessment for the completeness of the interface documentation for attributes.",
			false);

	/**
	 * Controls the "comment-completeness-types" schema metric and also counts toward enabling the
	 * completeness analysis.
	 */
	private final MetricDescriptor typeCommentCompletenessAssessment = new MetricDescriptor(
			"Comment Completeness Assessment for Types",
			"An assessment for the completeness of the interface documentation for types.",
			false);

	/**
	 * This metric isn't enabled by default because it would likely add a lot of
	 * metrics.
	 */
	private final MetricDescriptor commentTypeMetrics = new MetricDescriptor(
			"Comment type metrics",
			"Additional metrics that provide the ratio of different comment types. This adds a lot of metrics.",
			false, EConfigVisibility.ADVANCED);

	/** Findings **/
	private final FindingDescriptor interfaceCommentCompletenessFinding = new FindingDescriptor(
			INTERFACE_COMMENT_COMPLETENESS_OPTION, EAnalysisTool.MELNEVO,
			CommentCompletenessAnalyzerBase.SUPPORTED_LANGUAGES,
			EFindingEnablement.YELLOW,
			CheckDescriptionLoader.getCheckDescription(
					CommentAnalysisConfiguration.class,
					"cqse-interface-comment-completeness.md").orElseThrow());

	/**
	 * Sent to the trigger as "true" or "false" under "comment-completeness.doc-comment".
	 */
	@ConfigExposed(name = INTERFACE_COMMENTS_MUST_BE_DOC_COMMENTS, description = "Whether a comment must be a doc comment "
			+ "(e.g. JavaDoc) to be counted in the interface comment completeness findings.")
	private boolean interfaceCommentsMustBeDocComments = true;

	/**
	 * A null or empty value adds no "task-tag.pattern" parameter, so the trigger carries no
	 * pattern of its own in that case.
	 */
	@ConfigExposed(name = "Task tag pattern", description = "Regex pattern for finding task tags in the code. If "
			+ "not specified defaults to:\n" + "`" + "(?i)(^|(?<=\\W))TODO(\\b|\\W).*" + "`\n"
			+ "To ignore task tags which, e.g. reference an issue in an issue tracker, "
			+ "use the \"Task tag exclusion pattern\"", visibility = EConfigVisibility.EXPERT)
	private String taskTagPattern = null;

	/**
	 * Only sent as "task-tag.exclusion-pattern" when StringUtils.isEmpty reports it non-empty.
	 */
	@ConfigExposed(name = "Task tag exclusion pattern", description = "Regex pattern to ignore task tags previously matched by the \"Task tag pattern\"."
			+ "To ignore task tags which reference an issue in an issue tracker, use a variation of "
			+ "this pattern (this will, e.g., ignore comments containing text like \"ABC-1234\"):\n" + "`"
			+ "[A-Z]+-[0-9]+" + "`", visibility = EConfigVisibility.EXPERT)
	private String taskTagExclusionPattern = null;

	/**
	 * Only sent as "problem-tag.pattern" when non-empty; otherwise the trigger gets no pattern
	 * parameter.
	 */
	@ConfigExposed(name = "Problem tag pattern", description = "Regex pattern for finding problem tags in the code. "
			+ "If not specified defaults to:\n" + "`" + "(?i)(^|(?<=\\W))(FIXME|HACK)(\\b|\\W).*" + "`\n"
			+ "To ignore problem tags which, e.g. reference an issue in an issue tracker, "
			+ "use the \"Problem tag exclusion pattern\"", visibility = EConfigVisibility.EXPERT)
	private String problemTagPattern = null;

	/**
	 * Only sent as "problem-tag.exclusion-pattern" when StringUtils.isEmpty reports it non-empty.
	 */
	@ConfigExposed(name = "Problem tag exclusion pattern", description = "Regex pattern to ignore problem tags previously matched by the \"Problem tag pattern\"."
			+ "To ignore problem tags which reference an issue in an issue tracker, use a variation of this pattern (this will, e.g., ignore comments containing text like \"ABC-1234\"):\n"
			+ "`" + "[A-Z]+-[0-9]+" + "`", visibility = EConfigVisibility.EXPERT)
	private String problemTagExclusionPattern = null;

	/**
	 * Always sent to the trigger as "task-problem-tag.combine-adjacent-line-comments", whether or
	 * not either tag finding is enabled.
	 */
	@ConfigExposed(name = "Combine adjacent line comments", description = "This option controls whether multiple adjacent line comments are combined and "
			+ "analyzed as one comment. For example, see this comment:\n" + "```\n"
			+ "// HACK with a very long description\n" + "// that spans over multiple lines\n"
			+ "// And finally the pattern that matches\n" + "// the exclusion pattern: ABC-1234\n" + "```\n"
			+ "If this option is disabled, the line-comments are all analyzed one by one, creating a finding for the first line.\n"
			+ "If this option is enabled, the line-comments are analyzed as one entity, "
			+ "and in case a respective exclusion pattern is configured that matches \"ABC-1234\", "
			+ "no finding is created.\n")
	private boolean combineAdjacentLineComments = false;

	/**
	 * Passed to every trigger as "comment-inside.allow", but the option is only offered in the
	 * template when MATLAB is among the project languages.
	 */
	@ConfigExposed(name = "Comments allowed inside the method", description = "Whether a comment can appear inside the method definition to be "
			+ "counted in the interface comment completeness findings. This is always the case for Python code.")
	private boolean allowCommentInside = false;

	/**
	 * This initial expression remains the selector unless registerQualityIndicators finds one of
	 * the language cases it handles; for mixed Python projects this value is wrapped into a larger
	 * expression.
	 */
	@ConfigExposed(name = REQUIRED_INTERFACE_COMMENTS_SELECTOR, validator = EntitySelectionExpressionValidator.class, description = "Selector expression that describes the code elements "
			+ "that require an interface comment.", multilineText = true)
	private String interfaceCommentCompletenessSelector = "public & (type | method | attribute) & !(simpleGetter | simpleSetter | annotated(Override) | override)";

	/**
	 * This finding and the five below share getSupportedLanguages(); enabling any of them, or the
	 * commented-code finding, switches on "comment-classification.enabled".
	 */
	private final FindingDescriptor unrelatedInterfaceCommentFinding = new FindingDescriptor(
			"Unrelated interface comment", EAnalysisTool.MELNEVO,
			CommentClassificationAnalysisBase.getSupportedLanguages(),
			EFindingEnablement.YELLOW,
			"Interface comments that have no overlap with the name of the documented entity hint at comment inconsistencies. "
					+ "The check requires at least one word to be shared between the comment and the identifier (after stemming).");

	private final FindingDescriptor trivialInterfaceCommentFinding = new FindingDescriptor(
			"Trivial interface comment", EAnalysisTool.MELNEVO,
			CommentClassificationAnalysisBase.getSupportedLanguages(),
			EFindingEnablement.OFF,
			"Interface comments that contains the same information as the name of the documented entity "
					+ "provide no additional information and are unnecessary.");

	private final FindingDescriptor emptyInterfaceCommentFinding = new FindingDescriptor(
			"Empty interface comment", EAnalysisTool.MELNEVO,
			CommentClassificationAnalysisBase.getSupportedLanguages(),
			EFindingEnablement.YELLOW,
			"Interface comments that are empty only provide visual clutter "
					+ "but no information. They should be completed or deleted.");

	private final FindingDescriptor shortInlineCommentFinding = new FindingDescriptor(
			"Short inline comment", EAnalysisTool.MELNEVO,
			CommentClassificationAnalysisBase.getSupportedLanguages(),
			EFindingEnablement.OFF,
			"Very short inline comments hint at information that would be better "
					+ "encoded in identifiers of a local variable or method.");

	private final FindingDescriptor longInlineCommentFinding = new FindingDescriptor(
			"Long inline comment", EAnalysisTool.MELNEVO,
			CommentClassificationAnalysisBase.getSupportedLanguages(),
			EFindingEnablement.OFF,
			"Very long inline comments hint at information that should rather be "
					+ "placed into documentation (either separate documents or at least doc comments).");

	private final FindingDescriptor exclamationQuestionMarkCommentFinding = new FindingDescriptor(
			"Comment with exclamation or question mark",
			EAnalysisTool.MELNEVO,
			CommentClassificationAnalysisBase.getSupportedLanguages(),
			EFindingEnablement.OFF,
			"Comments containing an exclamation or question mark can lead to confusion "
					+ "with the reader. It seems as if the comment author doubts his own comment.");

	/**
	 * Applies to every ELanguage constant, and its description comes from a resource looked up
	 * relative to getClass(); if the resource is absent, orElseThrow throws while the object is
	 * being built.
	 */
	private final FindingDescriptor taskTagFinding = new FindingDescriptor(
			"Task tags",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.YELLOW,
			CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-task-tags.md")
					.orElseThrow());

	/**
	 * Starts at RED enablement, unlike the YELLOW task tag finding, and is likewise defined for
	 * every language.
	 */
	private final FindingDescriptor problemTagFinding = new FindingDescriptor(
			"Problem tags",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.RED, CheckDescriptionLoader
					.getCheckDescription(getClass(), "cqse-problem-tags.md").orElseThrow());

	public CommentAnalysisConfiguration() {
		this.autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Builds the trigger first, then the metric schema entries, then the findings schema
		// entries; each step reads only this object's fields and the proxy.
		createTrigger(proxy);

		createMetrics(proxy);

		createFindings(proxy);
	}

	/** Configures the trigger. */
	private void createTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// All parameters below are added as strings, so booleans go through String.valueOf and
		// appear as "true" or "false".
		TriggerBuilder trigger = new TriggerBuilder(CommentAnalysis.class,
				ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameter("comment-completeness.selector",
				interfaceCommentCompletenessSelector);
		trigger.addBlockParameter("comment-completeness.doc-comment",
				String.valueOf(interfaceCommentsMustBeDocComments));
		trigger.addBlockParameter("comment-inside.allow", String.valueOf(allowCommentInside));

		configureProblemAndTaskTagParameter(trigger);
		// Character counts are needed by both the comment ratio and the per-type ratios, so either
		// metric being enabled turns on the comment metrics.
		trigger.addBlockParameter("comment-metrics.enabled", String.valueOf(
				commentTypeMetrics.isMetricEnabled() || commentRatioMetric.isMetricEnabled()));
		// The completeness analysis runs if either its finding or its assessment metric needs it.
		// The per-element assessments are checked as well.
		trigger.addBlockParameter("comment-completeness-analysis.enabled",
				String.valueOf(isFindingEnabled(interfaceCommentCompletenessFinding)
						|| commentCompletenessAssessment.isMetricEnabled()
						|| methodCommentCompletenessAssessment.isMetricEnabled()
						|| attributesCommentCompletenessAssessment.isMetricEnabled()
						|| typeCommentCompletenessAssessment.isMetricEnabled()));
		// Classification is switched on when at least one of the seven classification-based
		// findings is enabled; with all seven off, that sub-analysis is disabled even for
		// supported languages.
		trigger.addBlockParameter("comment-classification.enabled",
				String.valueOf(
						isFindingEnabled(unrelatedInterfaceCommentFinding)
								|| isFindingEnabled(trivialInterfaceCommentFinding)
								|| isFindingEnabled(shortInlineCommentFinding)
								|| isFindingEnabled(longInlineCommentFinding)
								|| isFindingEnabled(emptyInterfaceCommentFinding)
								|| isFindingEnabled(
										exclamationQuestionMarkCommentFinding)
								|| isFindingEnabled(commentedCodeFinding)));

		// The builder is handed to the proxy only after every block parameter has been added.
		proxy.createTrigger(trigger);
	}

	/**
	 * Each search flag follows its finding's enablement, while each pattern is added only when
	 * set, so an empty string and null both leave the parameter absent.
	 */
	private void configureProblemAndTaskTagParameter(TriggerBuilder trigger) {
		trigger.addBlockParameter("task-tags-search.enabled", String.valueOf(isFindingEnabled(taskTagFinding)));
		if (!StringUtils.isEmpty(taskTagPattern)) {
			trigger.addBlockParameter("task-tag.pattern",
					taskTagPattern);
		}

		if (!StringUtils.isEmpty(taskTagExclusionPattern)) {
			trigger.addBlockParameter("task-tag.exclusion-pattern",
					taskTagExclusionPattern);
		}

		trigger.addBlockParameter("problem-tags-search.enabled", String.valueOf(isFindingEnabled(problemTagFinding)));
		if (!StringUtils.isEmpty(problemTagPattern)) {
			trigger.addBlockParameter("problem-tag.pattern",
					problemTagPattern);
		}

		if (!StringUtils.isEmpty(problemTagExclusionPattern)) {
			trigger.addBlockParameter("problem-tag.exclusion-pattern",
					problemTagExclusionPattern);
		}
		// Added unconditionally, after both tag groups, so the trigger always carries the combine
		// flag.
		trigger.addBlockParameter("task-problem-tag.combine-adjacent-line-comments", String.valueOf(combineAdjacentLineComments));
	}

	/**
	 * Reduces a finding descriptor to the boolean that the trigger parameters and their OR
	 * conditions are built from.
	 */
	private static boolean isFindingEnabled(FindingDescriptor findingDescriptor) {
		return findingDescriptor.getEnablement().isEnabled();
	}

	/** Creates all metrics. */
	private void createMetrics(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// Both metric groups below are added to the same code metric schema taken from the proxy.
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();

		// Character metrics are added for every project; completeness metrics depend on the
		// configured languages.
		createCharacterCommentMetrics(schema);

		createCommentCompletenessMetrics(schema, proxy.getConfiguredLanguages());
	}

	/**
	 * Creates the metrics regarding comment completeness if at least one
	 * language in the project is supported. If only unsupported languages are
	 * used, the metrics won't be created.
	 */
	private void createCommentCompletenessMetrics(MetricSchemaProxy schema,
			Set<ELanguage> languages) throws ProjectConfigurationException {

		// With no supported language, none of the four assessment metrics is added, even if
		// enabled.
		if (!isCommentCompletenessSupported(languages)) {
			return;
		}

		// Base name shared by the overall metric and the three suffixed per-element metrics, e.g.
		// "comment-completeness-methods".
		String commentCompleteness = "comment-completeness";
		if (commentCompletenessAssessment.isMetricEnabled()) {
			// Same kind of entry that addCommentMetricForElement creates: an assessment value
			// summed over the aggregation, read from an index source of the same name.
			schema.addMetric(commentCompleteness,
					schema.createMetricIndexSource(commentCompleteness),
					"Comment Completeness Assessment",
					"An assessment for the completeness of the interface documentation",
					EMetricValueType.ASSESSMENT, EAggregation.SUM);
		}

		// Each per-element metric depends only on its own descriptor, so any subset of the three
		// can be present.
		if (methodCommentCompletenessAssessment.isMetricEnabled()) {
			addCommentMetricForElement(schema, commentCompleteness + "-methods",
					"Comment Completeness Assessment for Methods",
					"An assessment for the completeness of the interface documentation for methods.");
		}
		if (attributesCommentCompletenessAssessment.isMetricEnabled()) {
			addCommentMetricForElement(schema, commentCompleteness + "-attributes",
					"Comment Completeness Assessment for Attributes",
					"An assessment for the completeness of the interface documentation for attributes.");
		}
		if (typeCommentCompletenessAssessment.isMetricEnabled()) {
			addCommentMetricForElement(schema, commentCompleteness + "-types",
					"Comment Completeness Assessment for Types",
					"An assessment for the completeness of the interface documentation for types.");
		}

	}

	/**
	 * Registers one assessment metric whose index source has the same name as the metric,
	 * aggregated by SUM.
	 */
	private static void addCommentMetricForElement(MetricSchemaProxy schema, String metricName,
			String displayName, String displayDescription) throws ProjectConfigurationException {

		schema.addMetric(metricName,
				schema.createMetricIndexSource(metricName), displayName,
				displayDescription, EMetricValueType.ASSESSMENT,
				EAggregation.SUM);
	}

	/**
	 * The order of the name array matters: index 0 must be "comment-chars" and index 1
	 * "code-chars", because the loop uses these positions to decide when the ratio metrics can be
	 * added.
	 */
	private void createCharacterCommentMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// Nine raw counters; the seven from index 2 onward are the specific comment types that get
		// optional ratios.
		String[] commentMetricNames = {
				"comment-chars",
				"code-chars",
				"comment-copyright-chars",
				"comment-header-chars",
				"comment-interface-chars",
				"comment-inline-chars",
				"comment-section-chars",
				"comment-task-chars",
				"commented-code-chars" };

		for (int i = 0; i < commentMetricNames.length; i++) {
			String name = commentMetricNames[i];
			// Turns a key into display text by replacing hyphens with spaces, e.g.
			// "comment-inline-chars" becomes "comment inline chars", and uses it for both the name
			// and the description.
			String readableName = name.replace("-", " ");

			// Every raw counter is numeric, summed and HIDDEN, whether or not any ratio metric
			// that uses it is enabled.
			schema.addMetric(name, schema.createMetricIndexSource(name),
					readableName, readableName, EMetricValueType.NUMERIC,
					EAggregation.SUM, EMetricProperty.HIDDEN);

			final int codeChars = 1;
			final int beginningOfSpecificCommentChars = 2;
			// At i == 1 both "comment-chars" and "code-chars" have already been added in this
			// loop, so the ratio comes right after both operands of its division source.
			if (i == codeChars && commentRatioMetric.isMetricEnabled()) {
				schema.addMetric("comment-ratio",
						schema.createDivisionMetricSource("comment-chars",
								"code-chars"),
						"Comment Ratio", "Comment ratio based on character count",
						EMetricValueType.NUMERIC, EAggregation.NONE,
						EMetricProperty.RATIO_METRIC,
						EMetricProperty.LOW_IS_BAD);
			}

			// For i = 2 to 8 this adds seven per-type ratios, one per specific counter, including
			// "commented-code-chars"; each comes after its own counter and after "comment-chars"
			// at index 0.
			if (i >= beginningOfSpecificCommentChars
					&& commentTypeMetrics.isMetricEnabled()) {
				createSpecificCommentRatioMetric(schema, name);
			}
		}
	}

	/**
	 * Adds "<name>-ratio" as a division source of the given counter over "comment-chars", marked
	 * QUALITY_NEUTRAL.
	 */
	private static void createSpecificCommentRatioMetric(MetricSchemaProxy schema,
			String name) throws ProjectConfigurationException {
		// The display name drops the first eight characters of the key, e.g.
		// "comment-inline-chars" yields "Comment: inline-chars ratio".
		schema.addMetric(name + "-ratio",
				schema.createDivisionMetricSource(name, "comment-chars"),
				"Comment: " + name.substring(8) + " ratio",
				"Ratio of chars in " + name.substring(7)
						+ " comments relative to overall comments",
				EMetricValueType.NUMERIC, EAggregation.NONE,
				EMetricProperty.RATIO_METRIC,
				EMetricProperty.QUALITY_NEUTRAL);
	}

	/** Creates all findings. */
	private void createFindings(ProjectCreationProxy proxy) {

		// Each of the ten findings is added under the "Comments" group whatever its enablement or
		// the project's languages; some entry names differ from the descriptor names, e.g.
		// "Unrelated Member Comment".
		proxy.addFindingsSchemaEntry("Comments", "Missing Interface Comment",
				interfaceCommentCompletenessFinding);

		proxy.addFindingsSchemaEntry("Comments", "Unrelated Member Comment",
				unrelatedInterfaceCommentFinding);

		proxy.addFindingsSchemaEntry("Comments", "Trivial Member Comment",
				trivialInterfaceCommentFinding);

		proxy.addFindingsSchemaEntry("Comments", "Empty Interface Comment",
				emptyInterfaceCommentFinding);

		proxy.addFindingsSchemaEntry("Comments", "Short Inline Comment",
				shortInlineCommentFinding);

		proxy.addFindingsSchemaEntry("Comments", "Long Inline Comment",
				longInlineCommentFinding);

		proxy.addFindingsSchemaEntry("Comments",
				"Exclamation or Question Mark in Comment",
				exclamationQuestionMarkCommentFinding);

		proxy.addFindingsSchemaEntry("Comments", "Task Tags", taskTagFinding);

		proxy.addFindingsSchemaEntry("Comments", "Problem Tags", problemTagFinding);

		proxy.addFindingsSchemaEntry("Comments", "Commented Out Code",
				commentedCodeFinding);

	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// The configuration is registered before any selector default is replaced or any group is
		// added.
		template.registerConfiguration(this);

		// Branch order matters: the C/C++, JavaScript and C# cases apply only to single-language
		// projects, while the Python case applies to any set containing Python. For example, {CPP,
		// C} matches no branch and keeps the general selector, while {CPP, PYTHON} reaches the
		// Python branch.
		if (isOnlySelectedLanguage(ELanguage.CPP, languages) || isOnlySelectedLanguage(ELanguage.C, languages)) {
			setSelectorForInterfaceComments(CPP_HEADER_COMMENTING_STYLE_SELECTOR_EXPRESSION);
		} else if (isOnlySelectedLanguage(ELanguage.JAVASCRIPT, languages)) {
			setSelectorForInterfaceComments(JAVASCRIPT_DEFAULT_SELECTOR_EXPRESSION);
		} else if (isOnlySelectedLanguage(ELanguage.CS, languages)) {
			setSelectorForInterfaceComments(CS_DEFAULT_SELECTOR_EXPRESSION);
		} else if (languages.contains(ELanguage.PYTHON)) {
			setSelectorForInterfaceCommentsPython(languages);
		}

		// The completeness group adds nothing when no configured language is supported by the
		// completeness analyzer.
		registerCommentCompletenessGroup(template, languages);

		// These three groups appear only if at least one language supports classification, which
		// also means the comment ratio metrics are offered only in that case.
		if (isCommentClassificationSupported(languages)) {
			template.registerConfigurationItems(
					"Comment Quality",
					"Documentation",
					Arrays.asList(unrelatedInterfaceCommentFinding,
							trivialInterfaceCommentFinding,
							emptyInterfaceCommentFinding,
							shortInlineCommentFinding,
							longInlineCommentFinding,
							exclamationQuestionMarkCommentFinding));

			// Uses the same group name as registerCommentCompletenessGroup, so the ratio metrics
			// appear alongside the completeness items.
			template.registerConfigurationItems("Comment Completeness", "Documentation",
					List.of(commentRatioMetric, commentTypeMetrics));

			template.registerConfigurationItems(
					"Bad Practice",
					"Comprehensibility",
					Collections.singleton(commentedCodeFinding));
		}

		// Registered for every language set; the order sets the display order, with the combine
		// option first and each finding before its own patterns.
		template.registerConfigurationItems("Task Tags", "Documentation",
				Arrays.<ConfigurationItemBase>asList(
						getOptionForField("combineAdjacentLineComments"),
						taskTagFinding,
						getOptionForField("taskTagPattern"),
						getOptionForField("taskTagExclusionPattern"),
						problemTagFinding,
						getOptionForField("problemTagPattern"),
						getOptionForField("problemTagExclusionPattern")
				));
	}

	/**
	 * True when any language is accepted by CommentClassificationAnalysisBase.isSupportedLanguage;
	 * an empty set gives false.
	 */
	public static boolean isCommentClassificationSupported(Set<ELanguage> languages) {
		return languages.stream()
				.anyMatch(CommentClassificationAnalysisBase::isSupportedLanguage);
	}

	/**
	 * Checks that the passed string set of languages contains at least one
	 * language that is supported by the comment classification
	 */
	public static boolean isCommentClassificationSupportedFromStringSet(Set<String> languages) {
		// The method reference binds to the isSupportedLanguage overload that takes a String, so
		// the names are checked as given.
		return languages.stream()
				.anyMatch(CommentClassificationAnalysisBase::isSupportedLanguage);
	}

	/**
	 * Checks that the passed set of languages contains at least one language
	 * that is supported by the comment completeness.
	 */
	public static boolean isCommentCompletenessSupported(Set<ELanguage> languages) {
		// True when the configured languages overlap SUPPORTED_LANGUAGES in at least one element.
		return !CollectionUtils.intersectionSet(
				CommentCompletenessAnalyzerBase.SUPPORTED_LANGUAGES, languages)
				.isEmpty();
	}

	/**
	 * Checks that the passed string set of languages contains at least one
	 * language that is supported by the comment completeness.
	 */
	public static boolean isCommentCompletenessSupportedFromStringSet(Set<String> languages) {
		// Converts the supported enums to their constant names, such as "CPP", so the given
		// strings must match those names exactly to count.
		Set<String> supportedLanguages = CommentCompletenessAnalyzerBase.SUPPORTED_LANGUAGES.stream()
				.map(Enum::name).collect(Collectors.toSet());
		return !CollectionUtils.intersectionSet(
				supportedLanguages, languages)
				.isEmpty();
	}

	/**
	 * Sets the default value for the selector. This is used for header file
	 * comment completeness where we want a reduced default selector and for
	 * languages where a specific default selector expression is needed.
	 */
	private void setSelectorForInterfaceComments(String selector) {
		// A ProjectConfigurationException here does not propagate; it is reported through
		// CCSMAssert.fail and the method then returns.
		try {
			ConfigOptionDescriptorBase interfaceCommentCompletenessSelectorOption =
					getOptionForField(
							"interfaceCommentCompletenessSelector");
			// Changes both the current value and the default, so the language-specific expression
			// becomes the value that the option starts from.
			interfaceCommentCompletenessSelectorOption.setValueAndDefaultValue(selector);
		} catch (ProjectConfigurationException e) {
			CCSMAssert.fail("Unexpected exception: " + e);
		}
	}

	private void registerCommentCompletenessGroup(ConfigurationTemplate template,
			Set<ELanguage> languages) {
		// Returning early leaves the whole "Comment Completeness" group out of the template,
		// including the doc-comment and selector options.
		if (!isCommentCompletenessSupported(languages)) {
			return;
		}

		List<ConfigurationItemBase> items = new ArrayList<>();
		// Only MATLAB projects see the inside-comment option, and it comes first in the group.
		if (languages.contains(ELanguage.MATLAB)) {
			items.add(getOptionForField("allowCommentInside"));
		}
		// The finding, its selector, the doc-comment option and the overall assessment are offered
		// whenever completeness is supported.
		items.add(interfaceCommentCompletenessFinding);
		items.add(getOptionForField("interfaceCommentCompletenessSelector"));
		items.add(getOptionForField("interfaceCommentsMustBeDocComments"));
		items.add(commentCompletenessAssessment);

		// Without the audit feature toggle, the three per-element assessments are not offered,
		// though createTrigger and createCommentCompletenessMetrics still check whether each one
		// is enabled.
		if (EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
			items.add(typeCommentCompletenessAssessment);
			items.add(methodCommentCompletenessAssessment);
			items.add(attributesCommentCompletenessAssessment);
		}

		template.registerConfigurationItems(
				"Comment Completeness", "Documentation", items);
	}

	/**
	 * A Python-only project gets the plain Python selector; any other mix keeps the current
	 * selector and adds Python types and methods to it with OR.
	 */
	private void setSelectorForInterfaceCommentsPython(Set<ELanguage> languages) {
		if (languages.size() == 1) {
			setSelectorForInterfaceComments(PYTHON_DEFAULT_SELECTOR_EXPRESSION);
		} else {
			// With the initial field value and languages {PYTHON, JAVA}, this gives "(public &
			// (type | method | attribute) & !(simpleGetter | simpleSetter | annotated(Override) |
			// override)) | (language(PYTHON) & (type | method))".
			setSelectorForInterfaceComments("(" + interfaceCommentCompletenessSelector + ") | (language(PYTHON) & " +
					"(type | method))");
		}
	}

	private static boolean isOnlySelectedLanguage(ELanguage givenLanguage,
			Set<ELanguage> configuredLanguages) {
		// Requires exactly one configured language, e.g. {JAVASCRIPT} matches JAVASCRIPT but
		// {JAVASCRIPT, CS} matches neither.
		return configuredLanguages.size() == 1 && configuredLanguages.contains(givenLanguage);
	}
}
