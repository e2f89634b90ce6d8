package com.melnevo.wia;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for the work item analysis (WIA): the analysis of the text of work items, i.e. issues and specification
 * items imported from issue trackers and requirements management tools.
 */
public class WiaUtils {

	/** The natural-language languages in which work items are analyzed. */
	private static final Set<ELanguage> WIA_ENABLED_LANGUAGES = EnumSet.of(ELanguage.NL_REQUIREMENTS,
			ELanguage.NL_ISSUES, ELanguage.NL_TESTS);

	/** Returns the languages in which work items are analyzed. */
	public static Set<ELanguage> getWiaEnabledLanguages() {
		return EnumSet.copyOf(WIA_ENABLED_LANGUAGES);
	}

	/** Returns whether the given language is one in which work items are analyzed. */
	public static boolean isWiaEnabledLanguage(ELanguage language) {
		return WIA_ENABLED_LANGUAGES.contains(language);
	}

	/**
	 * Returns whether the given uniform path denotes a work item, i.e. lies below the issues or the specification items
	 * root.
	 */
	public static boolean isWorkItemPath(String uniformPath) {
		if (StringUtils.isEmpty(uniformPath)) {
			return false;
		}
		UniformPath path = UniformPathCompatibilityUtil.convert(uniformPath);
		return path.isIssuePath() || path.isSpecItemPath();
	}
}
