/*
 * Computes per-file structure metrics for the added or changed elements and turns values above
 * configured limits into metric violation findings. For each element, execute collects values into
 * metric partitions, each keyed by partition name and holding (path, value) pairs, and collects
 * findings by path. Only after every element is analyzed are both handed to the metrics index
 * synchronizer and to findings synchronization. Each element gets file LOC and SLOC first, then
 * three method analyzers (length, nesting, complexity), each adding a per-file maximum, a weighted
 * color assessment and per-method findings.
 */
package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.analysis.structure.MethodMetricAnalyzerBase.MethodValue;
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
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes the structure metrics of the changed elements (files, language,
 * LOC, SLOC, longest method, deepest nesting, highest complexity and the
 * method based assessments) and creates findings for files, methods, nesting
 * and complexity above the yellow thresholds.
 */
public class StructuringAnalysis extends FindingsSynchronizingAnalyzingStepBase {

	/** Partition of the structure findings. */
	private static final String FINDINGS_PARTITION = "structure-findings";

	/** Whether method length counts source lines. */
	@StepParameter("lsl-sloc-based")
	private boolean lslSlocBased;

	/** Whether method length counts statements. */
	@StepParameter("lsl-statement-based")
	private boolean lslStatementBased;

	/** Whether the method length assessment weighs methods by source lines. */
	@StepParameter("lsl-assessment-sloc-based")
	private boolean lslAssessmentSlocBased;

	/** Whether the nesting assessment weighs methods by source lines. */
	@StepParameter("nesting-assessment-sloc-based")
	private boolean nestingAssessmentSlocBased;

	/** Whether the complexity assessment weighs methods by source lines. */
	@StepParameter("complexity-assessment-sloc-based")
	private boolean complexityAssessmentSlocBased;

	/**
	 * For files, the red threshold only decides which threshold a finding message names; a finding
	 * needs the yellow one to be exceeded.
	 */
	@StepParameter("loc-red-threshold")
	private int locRedThreshold;

	/**
	 * A file whose LOC is strictly above this gets a finding; a file exactly at it gets none.
	 */
	@StepParameter("loc-yellow-threshold")
	private int locYellowThreshold;

	@StepParameter("sloc-red-threshold")
	private int slocRedThreshold;

	@StepParameter("sloc-yellow-threshold")
	private int slocYellowThreshold;

	/**
	 * A method length above this counts as red in the method assessment and is the threshold named
	 * in its finding.
	 */
	@StepParameter("lsl-red-threshold")
	private int lslRedThreshold;

	/**
	 * Method length above this yields a finding and at least a yellow assessment share; its unit
	 * is statements, source lines or spanned lines, as chosen by the lsl parameters.
	 */
	@StepParameter("lsl-yellow-threshold")
	private int lslYellowThreshold;

	/**
	 * The nesting and complexity thresholds below follow the same yellow and red rules as the
	 * method length ones.
	 */
	@StepParameter("nesting-red-threshold")
	private int nestingRedThreshold;

	@StepParameter("nesting-yellow-threshold")
	private int nestingYellowThreshold;

	@StepParameter("complexity-red-threshold")
	private int complexityRedThreshold;

	@StepParameter("complexity-yellow-threshold")
	private int complexityYellowThreshold;

	/** The metrics written. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	@Override
	public void execute() throws StorageException {
		List<TokenElementInfo> elements = getContentIndexCache()
				.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		Map<String, PairList<String, Serializable>> metrics = new LinkedHashMap<>();
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (TokenElementInfo element : elements) {
			// Null values from the cache are skipped, so such elements get neither metrics nor
			// findings.
			if (element != null) {
				analyze(element, metrics, findings);
			}
		}

		// Synchronization runs once after all elements, so each partition gets the values of every
		// changed element together; the LinkedHashMap passes partitions in the order they were
		// first added.
		MetricsIndexSynchronizer synchronizer = new MetricsIndexSynchronizer(metricsIndex, contentDelta);
		metrics.forEach(synchronizer::addPartition);
		synchronizer.synchronize();
		synchronizeFindings(findings, FINDINGS_PARTITION);
	}

	/** Computes the metrics and findings of one element. */
	private void analyze(TokenElementInfo element, Map<String, PairList<String, Serializable>> metrics,
			ListMap<String, IndexFinding> findings) {
		String path = element.getUniformPath();
		int loc = LOCAnalyzer.countLoc(element.getText());
		// Only lines touched by tokens that are not comment, whitespace or synthetic count, and a
		// token spanning several lines counts each of them.
		int sloc = LOCAnalyzer.countSloc(element.getTokens());
		// A constant 1.0 per file lets the "elements" partition be summed into a file count.
		addMetric(metrics, "elements", path, 1.0);
		addMetric(metrics, "language", path, element.getLanguage().getReadableName());
		addMetric(metrics, "loc", path, (double) loc);
		addMetric(metrics, "sloc", path, (double) sloc);
		addFileSizeFinding(findings, element, LOCAnalyzer.LOC_FINDING_GROUP, loc, locYellowThreshold,
				locRedThreshold);
		addFileSizeFinding(findings, element, LOCAnalyzer.SLOC_FINDING_GROUP, sloc, slocYellowThreshold,
				slocRedThreshold);

		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		// Without entities the method analyzers still run, so each method metric is written as 0
		// with an empty assessment.
		if (entities == null) {
			entities = List.of();
		}
		analyzeMethods(path, entities, new LongestStatementListAnalyzerBase() {
			@Override
			public int measure(ShallowEntity method) {
				// Statement counting wins over source lines if both flags are set; with neither
				// set, a method's length is the number of lines it spans.
				if (lslStatementBased) {
					return countStatements(method);
				}
				if (lslSlocBased) {
					return countSourceLines(method);
				}
				return countLines(method);
			}
		}, "lsl", lslAssessmentSlocBased, lslYellowThreshold, lslRedThreshold,
				LongestStatementListAnalyzerBase.FINDING_GROUP, "Method length", metrics, findings);
		analyzeMethods(path, entities, new ShallowParsedStatementNestingDepthAnalyzer(), "nesting",
				nestingAssessmentSlocBased, nestingYellowThreshold, nestingRedThreshold,
				ShallowParsedStatementNestingDepthAnalyzer.FINDING_GROUP, "Nesting depth", metrics, findings);
		analyzeMethods(path, entities, new CyclomaticComplexityAnalyzer(), "complexity",
				complexityAssessmentSlocBased, complexityYellowThreshold, complexityRedThreshold,
				CyclomaticComplexityAnalyzer.FINDING_GROUP, "Cyclomatic complexity", metrics, findings);
	}

	/**
	 * Measures the methods with the analyzer: the maximum goes to the metric, the
	 * method based assessment to "metric-method-assessment", and methods above the
	 * yellow threshold become findings.
	 */
	private static void analyzeMethods(String path, List<ShallowEntity> entities, MethodMetricAnalyzerBase analyzer,
			String metric, boolean assessmentSlocBased, int yellowThreshold, int redThreshold, String findingGroup,
			String description, Map<String, PairList<String, Serializable>> metrics,
			ListMap<String, IndexFinding> findings) {
		int maximum = 0;
		Assessment assessment = new Assessment();
		for (MethodValue methodValue : analyzer.measureMethods(entities)) {
			ShallowEntity method = methodValue.method();
			int value = methodValue.value();
			maximum = Math.max(maximum, value);
			// The assessment weighs each method by its size, not by its metric value, so long
			// methods dominate the color distribution.
			int size = assessmentSlocBased ? MethodMetricAnalyzerBase.countSourceLines(method)
					: MethodMetricAnalyzerBase.countLines(method);
			assessment.add(determineColor(value, yellowThreshold, redThreshold), size);
			// With yellow 30 and red 60: 30 is green with no finding; 45 is yellow with "exceeds
			// the threshold of 30"; 75 is red and names 60.
			if (value > yellowThreshold) {
				findings.add(path, createFinding(findingGroup,
						description + " of " + value + " exceeds the threshold of " + thresholdFor(value,
								yellowThreshold, redThreshold),
						new TextRegionLocation(path, method.getStartOffset(), method.getEndOffset() + 1,
								method.getStartLine(), method.getEndLine())));
			}
		}
		// The maximum stays 0 when the element has no methods.
		addMetric(metrics, metric, path, (double) maximum);
		addMetric(metrics, metric + "-method-assessment", path, assessment);
	}

	/** Adds a finding if the file size exceeds the yellow threshold. */
	private static void addFileSizeFinding(ListMap<String, IndexFinding> findings, TokenElementInfo element,
			String group, int size, int yellowThreshold, int redThreshold) {
		if (size <= yellowThreshold) {
			return;
		}
		String path = element.getUniformPath();
		int lines = Math.max(1, element.calculateNumberOfLines());
		findings.add(path, createFinding(group,
				"File size of " + size + " lines exceeds the threshold of "
						+ thresholdFor(size, yellowThreshold, redThreshold),
				new TextRegionLocation(path, 0, element.getText().length(), 1, lines)));
	}

	/** Returns the exceeded threshold. */
	private static int thresholdFor(int value, int yellowThreshold, int redThreshold) {
		// This uses the same strict comparisons as determineColor, so the named threshold matches
		// the method's color.
		if (value > redThreshold) {
			return redThreshold;
		}
		return yellowThreshold;
	}

	/** Returns the color of a value: green up to the yellow threshold, yellow up to the red one, else red. */
	/* package */ static ETrafficLightColor determineColor(int value, int yellowThreshold, int redThreshold) {
		// Boundaries are exclusive: a value equal to the red threshold is yellow, and one equal to
		// the yellow threshold is green.
		if (value > redThreshold) {
			return ETrafficLightColor.RED;
		}
		if (value > yellowThreshold) {
			return ETrafficLightColor.YELLOW;
		}
		return ETrafficLightColor.GREEN;
	}

	/** Creates a metric violation finding. */
	private static IndexFinding createFinding(String group, String message, TextRegionLocation location) {
		return new IndexFinding(group, LOCAnalyzer.METRIC_VIOLATIONS_CATEGORY, message, location);
	}

	/** Adds a metric value. */
	private static void addMetric(Map<String, PairList<String, Serializable>> metrics, String partition, String path,
			Serializable value) {
		// A partition's list is created on its first value; each element adds one pair per
		// partition.
		metrics.computeIfAbsent(partition, key -> new PairList<>()).add(path, value);
	}
}
