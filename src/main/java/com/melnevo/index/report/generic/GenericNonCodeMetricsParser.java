package com.melnevo.index.report.generic;

import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses non-code metrics ({@link NonCodeMetricsEntry}) into metric infos. The paths are paths in the metric
 * hierarchy, not files, so they are not resolved against the code.
 */
public class GenericNonCodeMetricsParser extends ReportParserBase {

	/** Metric name of the content. */
	public static final String CONTENT_METRIC = "content";

	/** Metric name of the time. */
	public static final String TIME_METRIC = "time";

	/** Metric name of the count. */
	public static final String COUNT_METRIC = "count";

	/** Metric name of the assessment. */
	public static final String ASSESSMENT_METRIC = "assessment";

	/** Parses the entries into the infos. */
	public void parse(List<NonCodeMetricsEntry> entries) throws ReportParserException {
		Set<String> seenPaths = new HashSet<>();
		for (NonCodeMetricsEntry entry : entries) {
			String path = StringUtils.stripPrefix(StringUtils.emptyIfNull(entry.getPath()).trim(), "/");
			if (path.isEmpty()) {
				throw new ReportParserException("A non-code metric entry has no path.");
			}
			if (!seenPaths.add(path)) {
				throw new ReportParserException("The path " + path + " is given more than once.");
			}
			for (Integer value : entry.getAssessment().values()) {
				if (value == null || value < 0) {
					throw new ReportParserException("Invalid assessment for " + path + ": " + entry.getAssessment());
				}
			}
			PairList<String, Serializable> metrics = new PairList<>();
			metrics.add(CONTENT_METRIC, StringUtils.emptyIfNull(entry.getContent()));
			metrics.add(TIME_METRIC, entry.getTime());
			metrics.add(COUNT_METRIC, entry.getCount());
			metrics.add(ASSESSMENT_METRIC, new LinkedHashMap<>(entry.getAssessment()));
			infos.addInfo(new ExternalAnalysisImportInfoMetrics(path, metrics));
		}
	}
}
