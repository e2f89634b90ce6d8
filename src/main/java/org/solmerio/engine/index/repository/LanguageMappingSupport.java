package org.solmerio.engine.index.repository;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.LanguageInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Support (for analysis steps) to deal with language mappings. This is mostly about exposing necessary parameters.
 * 
 */
public class LanguageMappingSupport {

	/** {@value #LANGUAGE_MAPPING_PARAMETER} */
	public static final String LANGUAGE_MAPPING_PARAMETER = "language-mapping";

	/** {@value #CONFIGURED_LANGUAGE_PARAMETER} */
	public static final String CONFIGURED_LANGUAGE_PARAMETER = "configured-language";

	/** {@link #LANGUAGE_MAPPING_PARAMETER} */
	@StepParameter(value = LANGUAGE_MAPPING_PARAMETER, optional = true)
	private final PairList<String, ELanguage> languageMapping = new PairList<>();

	/** The language mapping {@link Pattern}s that are converted from ANT pattern strings. */
	private PairList<Pattern, ELanguage> compiledLanguageMapping;

	/** {@link #CONFIGURED_LANGUAGE_PARAMETER} */
	@StepParameter(value = CONFIGURED_LANGUAGE_PARAMETER, optional = true)
	@VisibleForTesting
	final Set<ELanguage> configuredLanguages = new HashSet<>();

	/**
	 * Determines the most probable {@link ELanguage} for a file with the given name and content. Note that language
	 * might not be found and implementers need to take care of what to do in the case of an unknown language. The
	 * resulting {@link LanguageInfo} contains whether or not the language has been configured explicitly.
	 * 
	 */
	public LanguageInfo determineLanguageInfo(String uniformPath, String fileContent) throws SolmeRioException {
		// Compiled on first use and then reused. Later changes to languageMapping are not picked
		// up.
		if (compiledLanguageMapping == null) {
			compiledLanguageMapping = languageMapping
					.mapFirst(pattern -> AntPatternUtils.convertPatternSafe(pattern, false));
		}
		// Patterns are matched against the element name, not the full uniform path.
		String elementName = UniformPathUtils.getElementName(uniformPath);
		// The first matching pattern wins, so the order of mapping entries matters.
		for (int i = 0; i < compiledLanguageMapping.size(); i++) {
			if (compiledLanguageMapping.getFirst(i).matcher(elementName).matches()) {
				// true marks the language as explicitly configured.
				return new LanguageInfo(compiledLanguageMapping.getSecond(i), true);
			}
		}
		// With no pattern matching, the language is derived from path and content, taking
		// configuredLanguages into account, and is flagged as not explicitly configured.
		return new LanguageInfo(
				AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(configuredLanguages, uniformPath,
						fileContent),
				false);
	}

}
