// Stand-in for the check framework's resolution of ambiguous file extensions (the maker's language engine is not served).
package eu.galriro.check.framework.scanner.ambiguous_language;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Picks one language for a file whose extension several configured languages claim. */
public class AmbiguousLanguageResolutionUtils {

	/** Content that marks Objective-C rather than Matlab (both use ".m"). */
	private static final Pattern OBJECTIVE_C_MARKERS = Pattern
			.compile("^\\s*(#import|#include|@interface|@implementation|@protocol)", Pattern.MULTILINE);

	/** Content that marks C++ in a header file (".h" is shared by C and C++). */
	private static final Pattern CPP_MARKERS = Pattern
			.compile("\\b(class|namespace|template|public:|private:|protected:)\\b|::");

	/**
	 * Returns the language of the given file among the configured languages that claim its extension, deciding by
	 * the content where more than one does. Returns null if none of them claims the extension.
	 */
	public static ELanguage getLanguageFromUniformPath(Set<ELanguage> configuredLanguages, String uniformPath,
			String content) {
		List<ELanguage> candidates = new ArrayList<>();
		for (ELanguage language : ELanguage.getAllLanguagesForPath(uniformPath)) {
			if (configuredLanguages.contains(language)) {
				candidates.add(language);
			}
		}
		if (candidates.isEmpty()) {
			return null;
		}
		if (candidates.size() == 1 || content == null) {
			return candidates.get(0);
		}
		if (candidates.contains(ELanguage.OBJECTIVE_C) && candidates.contains(ELanguage.MATLAB)) {
			return OBJECTIVE_C_MARKERS.matcher(content).find() ? ELanguage.OBJECTIVE_C : ELanguage.MATLAB;
		}
		if (candidates.contains(ELanguage.CPP) && candidates.contains(ELanguage.C)) {
			return CPP_MARKERS.matcher(content).find() ? ELanguage.CPP : ELanguage.C;
		}
		return candidates.get(0);
	}
}
