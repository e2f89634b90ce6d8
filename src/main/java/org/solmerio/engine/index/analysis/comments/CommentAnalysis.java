package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.analysis.SourceCodeSearchFindingAnalyzer;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndexSynchronizer;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Meta analysis that performs the tag search and further comment analyses
 * (classification, completeness and metrics).
 */
public class CommentAnalysis extends FindingsSynchronizingAnalyzingStepBase {

	/** The name of the 'comments' finding category. */
	public static final String COMMENTS_FINDING_CATEGORY = "Comments";

	/** The name of the 'task tags' finding group. */
	public static final String TASK_TAGS_FINDING_GROUP = "Task Tags";

	/** The name of the 'problem tags' finding group. */
	public static final String PROBLEM_TAGS_FINDING_GROUP = "Problem Tags";

	/** The default task tag pattern. */
	public static final String DEFAULT_TASK_TAG_PATTERN = "(?i)(^|(?<=\\W))TODO(\\b|\\W).*";

	/** The default problem tag pattern. */
	public static final String DEFAULT_PROBLEM_TAG_PATTERN = "(?i)(^|(?<=\\W))(FIXME|HACK)(\\b|\\W).*";

	/** Parameter name for the task tag pattern. */
	public static final String TASK_TAG_PATTERN_PARAMETER_NAME = "task-tag.pattern";

	/** Parameter name for the task tag exclusion pattern. */
	public static final String TASK_TAG_EXCLUSION_PATTERN_PARAMETER_NAME = "task-tag.exclusion-pattern";

	/** Parameter name for the problem tag pattern. */
	public static final String PROBLEM_TAG_PATTERN_PARAMETER_NAME = "problem-tag.pattern";

	/** Parameter name for the problem tag exclusion pattern. */
	public static final String PROBLEM_TAG_EXCLUSION_PATTERN_PARAMETER_NAME = "problem-tag.exclusion-pattern";

	/** Constant for the parameter that enables task tag analysis. */
	public static final String TASK_TAG_ANALYSIS_ENABLED = "task-tags-search.enabled";

	/** Constant for the parameter that enables problem tag analysis. */
	public static final String PROBLEM_TAG_ANALYSIS_ENABLED = "problem-tags-search.enabled";

	/**
	 * The name of the parameter that defines whether we should combine
	 * successive end-of-line and line comments as one token by the task and
	 * problem tag analysis.
	 */
	public static final String TASK_PROBLEM_TAG_COMBINE_ADJACENT_LINE_COMMENTS_PARAMETER_NAME = "task-problem-tag.combine-adjacent-line-comments";

	/** If {@code null}, the default pattern is used. */
	@StepParameter(value = TASK_TAG_PATTERN_PARAMETER_NAME, optional = true)
	private String taskTagPattern = null;

	/** Optional exclusion pattern for task tags filtering. */
	@StepParameter(value = TASK_TAG_EXCLUSION_PATTERN_PARAMETER_NAME, optional = true)
	private String taskTagExclusionPattern = null;

	/** If {@code null}, the default pattern is used. */
	@StepParameter(value = PROBLEM_TAG_PATTERN_PARAMETER_NAME, optional = true)
	private String problemTagPattern = null;

	/** Optional exclusion pattern for problem tags filtering. */
	@StepParameter(value = PROBLEM_TAG_EXCLUSION_PATTERN_PARAMETER_NAME, optional = true)
	private String problemTagExclusionPattern = null;

	/**
	 * Whether we should combine successive end-of-line and line comments as one
	 * token by the task and problem tag analysis.
	 */
	@StepParameter(value = TASK_PROBLEM_TAG_COMBINE_ADJACENT_LINE_COMMENTS_PARAMETER_NAME, optional = true)
	private boolean combineAdjacentLineComments;

	/** Whether to perform the task tag search. Default is false. */
	@StepParameter(value = TASK_TAG_ANALYSIS_ENABLED, optional = true)
	private boolean taskTagAnalysisEnabled;

	/** Whether to perform the problem tag search. Default is false. */
	@StepParameter(value = PROBLEM_TAG_ANALYSIS_ENABLED, optional = true)
	private boolean problemTagAnalysisEnabled;

	/** Whether to perform the comment completeness analysis. Default is false. */
	@StepParameter(value = "comment-completeness-analysis.enabled", optional = true)
	private boolean commentCompletenessAnalysisEnabled;

	/** Whether to perform the comment metric analysis. Default is false. */
	@StepParameter(value = "comment-metrics.enabled", optional = true)
	private boolean commentMetricsEnabled;

	/** Whether to perform the comment classification analyses. Default is false. */
	@StepParameter(value = "comment-classification.enabled", optional = true)
	private boolean commentClassificationEnabled = false;

	/** Whether a doc comment is required when performing completeness analysis */
	@StepParameter("comment-completeness.doc-comment")
	private boolean requireDocComment = true;

	/** The entity selection */
	@StepParameter("comment-completeness.selector")
	private String entitySelectionExpression;

	/**
	 * If an existing comment inside the entity should fulfill the requirement
	 * for a commented method
	 */
	@StepParameter(value = "comment-inside.allow", optional = true)
	private boolean allowCommentInside = false;

	/** The index used for storing metric values. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	/** Current set of findings, collected from all enabled analyses. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		try {
			List<TokenElementInfo> elements = getContentIndexCache()
					.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
			// A single cache instance is passed to both the classification analyses and the metric
			// analysis. It is created per execute call, so nothing is carried over from an earlier
			// delta.
			CommentClassificationCache classificationCache = new CommentClassificationCache();

			if (taskTagAnalysisEnabled) {
				performTaskTagAnalysis(elements);
			}

			if (problemTagAnalysisEnabled) {
				performProblemTagAnalysis(elements);
			}

			if (commentClassificationEnabled) {
				performCommentClassificationAnalyses(elements, classificationCache);
			}

			if (commentCompletenessAnalysisEnabled) {
				performCommentCompletenessAnalysis(elements);
			}

			if (commentMetricsEnabled) {
				performCommentMetricAnalysis(elements, classificationCache);
			}

			// All enabled analyses only append to the findings map, and it is synchronized once
			// under a single key. An analysis must not synchronize findings on its own.
			synchronizeFindings(findings, "comment-findings");
		} catch (SolmeRioException e) {
			// Only SolmeRioException is logged here. If one is thrown, the remaining analyses and
			// the findings synchronization are skipped for this run. StorageException, and
			// unchecked exceptions such as PatternSyntaxException from an invalid tag pattern,
			// propagate to the caller.
			LOGGER.error(e.toString(), e);
		}
	}

	/** Performs comment metric analysis. */
	private void performCommentMetricAnalysis(List<TokenElementInfo> elements,
			CommentClassificationCache classificationCache) throws StorageException {
		// This reads the same classification cache that the classification analyses received. The
		// cache is populated only if classification ran earlier in execute.
		CommentMetricAnalysis commentMetricAnalysis = new CommentMetricAnalysis();
		commentMetricAnalysis.performAnalysis(elements, classificationCache);

		Map<String, PairList<String, Serializable>> metricValues = commentMetricAnalysis.getMetricValues();
		// A separate synchronizer is used per analysis, and each is bound to the current content
		// delta.
		MetricsIndexSynchronizer metricsIndexSynchronizer = new MetricsIndexSynchronizer(metricsIndex, contentDelta);
		// Each key of the result becomes one metrics index partition holding its own path-value
		// pairs.
		for (String partition : metricValues.keySet()) {
			metricsIndexSynchronizer.addPartition(partition, metricValues.get(partition));
		}
		// Metric values are written only here, after all partitions have been added.
		metricsIndexSynchronizer.synchronize();
	}

	/** Performs comment completeness analysis. */
	private void performCommentCompletenessAnalysis(List<TokenElementInfo> elements)
			throws SolmeRioException, StorageException {
		CommentCompletenessFindingsAnalyzer completenessAnalyzer = new CommentCompletenessFindingsAnalyzer(
				requireDocComment, entitySelectionExpression, allowCommentInside);
		completenessAnalyzer.performAnalysis(elements);
		// Completeness findings and assessments come from two separate passes over the same
		// elements with the same settings. Both passes must be given identical parameters to stay
		// consistent.
		findings.addAll(completenessAnalyzer.getFindings());

		CommentCompletenessAssessor commentCompletenessAssessor = new CommentCompletenessAssessor(requireDocComment,
				entitySelectionExpression, allowCommentInside);
		commentCompletenessAssessor.performAnalysis(elements);
		Map<String, Map<String, Assessment>> assessmentsByPartition = commentCompletenessAssessor.getAssessments();

		// This synchronizer is separate from the one used for comment metrics, with its own
		// partitions.
		MetricsIndexSynchronizer metricsIndexSynchronizer = new MetricsIndexSynchronizer(metricsIndex, contentDelta);
		for (String partition : assessmentsByPartition.keySet()) {
			Map<String, Assessment> assessments = assessmentsByPartition.get(partition);
			PairList<String, Serializable> metricValues = new PairList<>();
			// Assessments are stored per uniform path, as metric values in the partition they were
			// computed for.
			for (String uniformPath : assessments.keySet()) {
				metricValues.add(uniformPath, (Serializable) assessments.get(uniformPath));
			}

			metricsIndexSynchronizer.addPartition(partition, metricValues);
		}

		metricsIndexSynchronizer.synchronize();
	}

	/** Performs full comment classification analysis. */
	private void performCommentClassificationAnalyses(List<TokenElementInfo> elements,
			CommentClassificationCache classificationCache) {
		// we filter all token elements we can not process
		elements = CollectionUtils.filter(elements,
				element -> CommentClassificationAnalysisBase.isSupportedLanguage(element.getLanguage()));

		// The analyses below see only elements in supported languages. The reassignment is local,
		// so the tag, completeness and metric analyses still receive the unfiltered list.
		UnrelatedInterfaceCommentAnalysis unrelatedInterfaceCommentAnalysis = new UnrelatedInterfaceCommentAnalysis();
		unrelatedInterfaceCommentAnalysis.performAnalysis(elements, classificationCache);
		findings.addAll(unrelatedInterfaceCommentAnalysis.getFindings());

		TrivialInterfaceCommentAnalysis trivialInterfaceCommentAnalysis = new TrivialInterfaceCommentAnalysis();
		trivialInterfaceCommentAnalysis.performAnalysis(elements, classificationCache);
		findings.addAll(trivialInterfaceCommentAnalysis.getFindings());

		ShortInlineCommentAnalysis shortInlineCommentAnalysis = new ShortInlineCommentAnalysis();
		shortInlineCommentAnalysis.performAnalysis(elements, classificationCache);
		findings.addAll(shortInlineCommentAnalysis.getFindings());

		LongInlineCommentAnalysis longInlineCommentAnalysis = new LongInlineCommentAnalysis();
		longInlineCommentAnalysis.performAnalysis(elements, classificationCache);
		findings.addAll(longInlineCommentAnalysis.getFindings());

		EmptyInterfaceCommentAnalysis emptyInterfaceCommentAnalysis = new EmptyInterfaceCommentAnalysis();
		emptyInterfaceCommentAnalysis.performAnalysis(elements, classificationCache);
		findings.addAll(emptyInterfaceCommentAnalysis.getFindings());

		ExclamationQuestionMarkAnalysis exclamationQuestionMarkAnalysis = new ExclamationQuestionMarkAnalysis();
		exclamationQuestionMarkAnalysis.performAnalysis(elements, classificationCache);
		findings.addAll(exclamationQuestionMarkAnalysis.getFindings());

		CommentedOutCodeAnalysis commentedOutCodeAnalysis = new CommentedOutCodeAnalysis();
		commentedOutCodeAnalysis.performAnalysis(elements, classificationCache);
		findings.addAll(commentedOutCodeAnalysis.getFindings());
	}

	/** Performs the task tag search. */
	private void performTaskTagAnalysis(List<TokenElementInfo> elements) {
		String pattern = DEFAULT_TASK_TAG_PATTERN;
		if (!StringUtils.isEmpty(taskTagPattern)) {
			pattern = taskTagPattern;
		}
		performTagAnalysis(elements, pattern, taskTagExclusionPattern, TASK_TAGS_FINDING_GROUP);
	}

	/** Performs the problem tag search. */
	private void performProblemTagAnalysis(List<TokenElementInfo> elements) {
		String pattern = DEFAULT_PROBLEM_TAG_PATTERN;
		if (!StringUtils.isEmpty(problemTagPattern)) {
			pattern = problemTagPattern;
		}
		performTagAnalysis(elements, pattern, problemTagExclusionPattern, PROBLEM_TAGS_FINDING_GROUP);
	}

	/** Performs tag analysis on the given token elements. */
	private void performTagAnalysis(List<TokenElementInfo> elements, String pattern, String exclusionPattern,
			String findingGroup) {
		// With no exclusion pattern the list stays empty, so nothing is excluded. The pattern is
		// compiled on every call, and a malformed one throws here.
		PatternList exclusionPatterns = new PatternList();
		if (!StringUtils.isEmpty(exclusionPattern)) {
			// Only a single exclusion expression is supported. Alternatives must be combined
			// inside that expression, for example "a|b".
			exclusionPatterns.add(Pattern.compile(exclusionPattern));
		}

		SourceCodeSearchFindingAnalyzer searchFindingAnalyzer = new SourceCodeSearchFindingAnalyzer(
				getTokenPreprocessorFactory(), new PatternList(Pattern.compile(pattern)), exclusionPatterns,
				findingGroup, COMMENTS_FINDING_CATEGORY, null);
		// Only comment tokens are searched, so a tag inside a string literal or identifier never
		// yields a finding.
		searchFindingAnalyzer.addTokenClass(ETokenType.ETokenClass.COMMENT);
		searchFindingAnalyzer.process(elements);
		findings.addAll(searchFindingAnalyzer.getFindings());
	}

	/** Creates the token preprocessor fitting our current configuration. */
	private Function<TokenElementInfo, IPreprocessor> getTokenPreprocessorFactory() {
		// Consecutive END_OF_LINE_COMMENT and LINE_COMMENT tokens are treated as one token for the
		// search. A tag in a run of line comments is then matched against the combined text rather
		// than each line separately.
		if (combineAdjacentLineComments) {
			return tokenElementInfo -> new SourceCodeSearchFindingAnalyzer.MultilineTokenCombiner(tokenElementInfo,
					EnumSet.of(ETokenType.END_OF_LINE_COMMENT, ETokenType.LINE_COMMENT));
		}

		// Without combining, every token is searched exactly as scanned.
		return ignored -> IPreprocessor.identity();
	}
}
