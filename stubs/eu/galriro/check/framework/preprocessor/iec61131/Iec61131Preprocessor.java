// Plain stand-in for the check framework's IEC 61131-3 preprocessor (maker's engine, not served): tokens pass unchanged.
package eu.galriro.check.framework.preprocessor.iec61131;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/** Preprocessor for IEC 61131-3 code; this stand-in returns the tokens unchanged. */
public class Iec61131Preprocessor implements IPreprocessor {

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		return new ArrayList<>(tokens);
	}
}
