package org.solmerio.engine.sourcecode.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** Access to the shallow parsers of the languages. */
public class ShallowParserUtils {

	/** A shallow parser whose failures are reported as {@link SolmeRioException}. */
	public interface IParser {

		/** Parses the tokens of a whole file and returns the top level entities. */
		List<ShallowEntity> parseTopLevel(List<IToken> tokens) throws SolmeRioException;
	}

	/**
	 * Returns the shallow parser of the language.
	 *
	 * @deprecated parse through the token element (its shallow entities) where
	 *             one is at hand, so that preprocessing is respected
	 */
	@Deprecated
	public static IParser createParser(ELanguage language) {
		IShallowParser parser = ShallowParserFactory.createParser(language);
		return tokens -> {
			try {
				return parser.parseTopLevel(tokens);
			} catch (ShallowParserException e) {
				throw new SolmeRioException("Shallow parsing failed for " + language, e);
			}
		};
	}
}
