// Stand-in for the check framework's shallow parser interface (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Parses a token stream into shallow entity trees. */
public interface IShallowParser {

	/** Parses the tokens of a whole file and returns the top level entities. */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens) throws ShallowParserException;
}
