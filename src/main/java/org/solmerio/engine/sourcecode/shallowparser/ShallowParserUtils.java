package org.solmerio.engine.sourcecode.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

/** Access to the shallow parsers of the languages. */
public class ShallowParserUtils {

	/**
	 * Returns the shallow parser of the language.
	 *
	 * @deprecated parse through the token element (its shallow entities) where
	 *             one is at hand, so that preprocessing is respected
	 */
	@Deprecated
	public static IShallowParser createParser(ELanguage language) {
		return ShallowParserFactory.createParser(language);
	}
}
