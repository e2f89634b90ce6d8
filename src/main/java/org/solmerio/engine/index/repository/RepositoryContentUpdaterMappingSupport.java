package org.solmerio.engine.index.repository;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.LanguageInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Reusable utility to perform mapping from uniform paths to {@link ELanguage} and {@link EReportFormat} for use by
 * different repository content updaters.
 */
public class RepositoryContentUpdaterMappingSupport {

	/** Global analysis parameter name for the language regex to {@link ELanguage} mapping. */
	public static final String LANGUAGE_MAPPING_PARAMETER = "language-mapping";

	/** Global analysis parameter name for the report format regex to {@link EReportFormat} mapping. */
	public static final String REPORT_MAPPING_PARAMETER = "report-mapping";

	/** Global analysis parameter name for the configured languages. */
	public static final String CONFIGURED_LANGUAGE_PARAMETER = "configured-language";

	/**
	 * The pair list that must be set via a {@link StepParameter} in the including class.
	 */
	@StepParameter(value = LANGUAGE_MAPPING_PARAMETER, optional = true)
	private final PairList<String, ELanguage> languageMapping = new PairList<>();

	/** Language mapping using compiled patterns. */
	private PairList<Pattern, ELanguage> compiledLanguageMapping;

	/**
	 * The pair list that must be set via a {@link StepParameter} in the including class.
	 */
	@StepParameter(value = REPORT_MAPPING_PARAMETER, optional = true)
	private final PairList<String, EReportFormat> reportMapping = new PairList<>();

	/** Report mapping using compiled patterns. */
	private PairList<Pattern, EReportFormat> compiledReportMapping;

	/**
	 * The languages configured for use in this project. Used to disambiguate ambiguous languages such as header files.
	 */
	@StepParameter(value = CONFIGURED_LANGUAGE_PARAMETER, optional = true)
	@VisibleForTesting
	final Set<ELanguage> configuredLanguages = new HashSet<>();

	/**
	 * Determines the language info of the given uniform path. Uses the configured pattern-based mapping if one
	 * matches and falls back to {@link AmbiguousLanguageResolutionUtils#getLanguageFromUniformPath} otherwise.
	 */
	public LanguageInfo determineLanguageInfo(String uniformPath, String fileContents) throws SolmeRioException {
		// Compiled once on first use and then cached. Later changes to languageMapping are not
		// seen.
		if (compiledLanguageMapping == null) {
			compiledLanguageMapping = languageMapping.mapFirst(
					transformer -> AntPatternUtils.convertPatternSafe(transformer, false));
		}

		// Language patterns match only the element name, unlike report patterns, which match the
		// whole repository path.
		String elementName = UniformPathUtils.getElementName(uniformPath);
		// The first matching entry wins, so the order of the mapping sets the priority.
		for (int i = 0; i < compiledLanguageMapping.size(); i++) {
			if (compiledLanguageMapping.getFirst(i).matcher(elementName).matches()) {
				// True marks a language taken from the explicit mapping.
				return new LanguageInfo(compiledLanguageMapping.getSecond(i), true);
			}
		}

		// The fallback result is marked false because no configured pattern matched.
		// configuredLanguages is passed so that ambiguous extensions can be resolved.
		return new LanguageInfo(AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(configuredLanguages,
				uniformPath, fileContents), false);
	}

	/** Determines the report format of the given change entry. */
	public EReportFormat determineReportFormat(RepositoryChangeEntry changeEntry) throws SolmeRioException {
		return determineReportFormat(changeEntry.getRepositoryPath());
	}

	/**
	 * Determines the report format for the given repository path.
	 */
	public EReportFormat determineReportFormat(String repositoryPath) throws SolmeRioException {
		// Compiled once on first use and cached, like the language mapping.
		if (compiledReportMapping == null) {
			compiledReportMapping = reportMapping.mapFirst(
					transformer -> AntPatternUtils.convertPatternSafe(transformer, false));
		}

		// The first match against the full path wins.
		for (int i = 0; i < compiledReportMapping.size(); i++) {
			if (compiledReportMapping.getFirst(i).matcher(repositoryPath).matches()) {
				return compiledReportMapping.getSecond(i);
			}
		}

		// Null means the path is not a report. isReportPath relies on this.
		return null;
	}

	/**
	 * Determines whether the change entry is a report path.
	 */
	public boolean isReportPath(RepositoryChangeEntry changeEntry) throws SolmeRioException {
		return determineReportFormat(changeEntry) != null;
	}

	/** @see EReportFormat#containsCoverage() */
	public boolean hasCoverageReportsEnabled() {
		// Reads the raw mapping, so it works before any pattern has been compiled. It is true if
		// at least one mapped format contains coverage.
		return CollectionUtils.anyMatch(reportMapping.extractSecondList(), EReportFormat::containsCoverage);
	}
}
