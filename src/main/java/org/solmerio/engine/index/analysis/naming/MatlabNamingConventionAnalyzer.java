package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.MatlabLanguageFeatureParser;

import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * This analyzer checks the naming convention for MATLAB programs.
 */
public class MatlabNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor that sets the language to MATLAB */
	public MatlabNamingConventionAnalyzer() {
		super(ELanguage.MATLAB);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkMethod(TokenElementInfo element, ShallowEntity entity) {
		super.checkMethod(element, entity);
		checkOutputParameters(element, entity);
	}

	/**
	 * Analyzes the given element and creates findings for output parameters not
	 * matching the ENamingConventionTokenClass.METHOD_PARAMETERS pattern.
	 */
	private void checkOutputParameters(TokenElementInfo element, ShallowEntity entity) {
		// MATLAB functions name their outputs, as in "[a, b] = f(x)". Each output name is checked
		// like an input parameter and gets its own finding.
		List<IToken> outputParameterTokens = MatlabLanguageFeatureParser.extractOutputParameterTokens(entity);
		for (IToken outputParameterToken : outputParameterTokens) {
			checkTokenName(element, outputParameterToken, ENamingConventionTokenClass.METHOD_PARAMETERS,
					methodParameterPattern);
		}
	}

}
