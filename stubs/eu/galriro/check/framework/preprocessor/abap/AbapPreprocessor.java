// Plain stand-in for the check framework's ABAP preprocessor (maker's engine, not served): tokens pass unchanged.
package eu.galriro.check.framework.preprocessor.abap;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/** Preprocessor for ABAP; this stand-in does not expand ABAP macros and returns the tokens unchanged. */
public class AbapPreprocessor implements IPreprocessor {

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		return new ArrayList<>(tokens);
	}
}
