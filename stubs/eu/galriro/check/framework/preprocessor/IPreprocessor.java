// Stand-in for the check framework's preprocessor interface (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/** Preprocesses the tokens of a file. */
public interface IPreprocessor {

	/** Returns the preprocessed tokens of the file with the given uniform path. */
	List<IToken> preprocess(String uniformPath, List<IToken> tokens);

	/** Returns a preprocessor that leaves the tokens as they are. */
	static IPreprocessor identity() {
		return (uniformPath, tokens) -> new ArrayList<>(tokens);
	}
}
