package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Decides where the coverable volume of a file comes from: its own shallow entities, a re-parse at top level
 * with the filters for C++, or the lines reported as coverable by coverage reports.
 */
public final class CoverableVolumeUtils {

	/**
	 * Languages whose coverage reports name the coverable lines themselves (ABAP's coverage export lists every
	 * coverable line), so the entities are parsed anew instead of taken from the stored element.
	 */
	private static final Set<ELanguage> LANGUAGES_WITH_COVERABLE_LINES_FROM_REPORTS = EnumSet.of(ELanguage.ABAP);

	/** Whether the coverable volume filter for C++ (CTC skip pragmas, LCOV exclusions) applies to the path. */
	public static boolean useCoverableVolumeFilterForCpp(String uniformPath) {
		return ELanguage.getAllLanguagesForPath(uniformPath).contains(ELanguage.CPP);
	}

	/** Whether the coverable lines of the language are taken from coverage reports. */
	public static boolean useCoverableLinesFromCoverageReports(ELanguage language) {
		return LANGUAGES_WITH_COVERABLE_LINES_FROM_REPORTS.contains(language);
	}

	/** Instances are never created; all members are static. */
	private CoverableVolumeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
