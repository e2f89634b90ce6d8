package org.solmerio.engine.index.code_clones;

import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.lib.commons.string.StringUtils;

/** Clone detection on work items (specification clones). */
public class CloneWiaUtils {

	/** The work item languages the clone detection supports (their units are words). */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.NL_REQUIREMENTS,
			ELanguage.NL_TESTS, ELanguage.NL_ISSUES);

	/** Returns the work item languages the clone detection supports. */
	public static Set<ELanguage> getSupportedLanguages() {
		return EnumSet.copyOf(SUPPORTED_LANGUAGES);
	}

	/** Whether any of the given languages is a supported work item language. */
	public static boolean containsSupportedLanguage(Set<ELanguage> languages) {
		return languages.stream().anyMatch(SUPPORTED_LANGUAGES::contains);
	}

	/**
	 * Returns the location for a clone in a work item: the item itself, named by
	 * the last segment of its path, since the lines of the item's text are no
	 * place a user can open. Empty for clones in other elements.
	 */
	public static Optional<ElementLocation> getWorkItemCloneLocation(Clone clone) {
		if (!WiaUtils.isWorkItemPath(clone.getUniformPath())) {
			return Optional.empty();
		}
		return Optional.of(new QualifiedNameLocation(clone.getUniformPath(),
				StringUtils.getLastPart(clone.getUniformPath(), '/'), List.of()));
	}
}
