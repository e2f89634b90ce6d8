package org.solmerio.engine.index.repository;

import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Contains support methods for mapping repository change entries to
 * {@link EReportFormat}s via a parameterizable report mapping.
 */
public class ReportMappingSupport {
	public static final String REPORT_MAPPING_PARAMETER = "report-mapping";

	/** Report mapping, i.e. an ordered list of path -&gt; report format mappings. */
	@StepParameter(value = REPORT_MAPPING_PARAMETER, optional = true)
	private final PairList<String, EReportFormat> reportMapping = new PairList<>();

	/** The {@link #reportMapping} compiled to a list of patterns. */
	private PairList<Pattern, EReportFormat> compiledReportMapping;

	/**
	 * Check whether the given entry gets matched by the report mapping and compute
	 * the associated report format. Empty optional result implies NOT a report.
	 */
	public Optional<EReportFormat> determineReportFormat(RepositoryChangeEntry changeEntry) throws SolmeRioException {
		return determineReportFormat(changeEntry.getRepositoryPath());
	}

	/**
	 * Matches the given relative path against the {@code reportMapping} from left
	 * to right. See Javadoc for {@link #reportMapping} for details.
	 */
	public Optional<EReportFormat> determineReportFormat(String repositoryPath) throws SolmeRioException {
		// The patterns are compiled once on first use. Changes to reportMapping after that are not
		// seen.
		if (compiledReportMapping == null) {
			compiledReportMapping = reportMapping.mapFirst(pattern -> AntPatternUtils.convertPatternSafe(pattern, false));
		}

		// The first matching entry wins, so a broad pattern listed before a narrower one hides the
		// narrower one.
		for (int i = 0; i < compiledReportMapping.size(); i++) {
			// matches() requires the whole path to match the pattern, not just part of it.
			if (compiledReportMapping.getFirst(i)
					.matcher(repositoryPath)
					.matches()) {
				return Optional.of(compiledReportMapping.getSecond(i));
			}
		}

		return Optional.empty();
	}

	/**
	 * Check whether the given entry gets matched by the report mapping as any
	 * report format.
	 */
	public boolean isReportPath(RepositoryChangeEntry entry) throws SolmeRioException {
		return determineReportFormat(entry).isPresent();
	}

	/**
	 * Returns whether the report mapping contains any format that is involved in
	 * coverage or test executions computation.
	 */
	public boolean hasCoverageOrTestExecutionsReportsEnabled() {
		// Looks only at the configured formats, without compiling or matching any pattern.
		return CollectionUtils.anyMatch(reportMapping.extractSecondList(),
				reportFormat -> reportFormat.containsCoverage() || reportFormat.containsTestExecutions());
	}

}
