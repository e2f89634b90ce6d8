// Stand-in for the check framework's shallow parser factory (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageProperties;

import java.util.ArrayList;

/**
 * Creates shallow parsers. The C-like languages get a parser that builds entity trees from braces, ABAP one that
 * builds them from its statements; all other languages get one that yields no entities.
 */
public class ShallowParserFactory {

	/** Whether entity trees can be built for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return language == ELanguage.ABAP || language != null && LanguageProperties.of(language).isCLike();
	}

	/** Returns a parser for the given language. */
	public static IShallowParser createParser(ELanguage language) {
		if (language == ELanguage.ABAP) {
			return new AbapShallowParser();
		}
		if (!supportsLanguage(language)) {
			return tokens -> new ArrayList<>();
		}
		return new BraceShallowParser(language);
	}
}
