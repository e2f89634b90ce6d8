package org.solmerio.engine.index.code_clones;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/** Helpers shared by the clone analysis steps: which elements take part in the detection. */
public class CloneAnalysisUtils {

	/** Compiles the given ant patterns of ignored uniform paths. */
	public static PatternList compileUniformPathPatterns(List<String> antPatterns) {
		PatternList patterns = new PatternList();
		for (String antPattern : antPatterns) {
			patterns.add(AntPatternUtils.convertPattern(antPattern, true));
		}
		return patterns;
	}

	/** Whether the path matches none of the ignore patterns. */
	public static boolean isNonIgnoredPath(String uniformPath, PatternList ignoredPatterns) {
		return !ignoredPatterns.matchesAny(uniformPath);
	}

	/** Whether elements of the given language take part (known languages except plain text and lines). */
	public static boolean isNonIgnoredLanguage(@Nullable ELanguage language) {
		return language != null && language != ELanguage.TEXT && language != ELanguage.LINE;
	}

	/** Whether an element of the given path and language takes part. */
	public static boolean isNonIgnoredElement(String uniformPath, @Nullable ELanguage language,
			PatternList ignoredPatterns) {
		return isNonIgnoredLanguage(language) && isNonIgnoredPath(uniformPath, ignoredPatterns);
	}

	/** Whether the given element takes part. */
	public static boolean isNonIgnoredElement(TokenElementInfo element, PatternList ignoredPatterns) {
		return isNonIgnoredElement(element.getUniformPath(), element.getLanguage(), ignoredPatterns);
	}
}
