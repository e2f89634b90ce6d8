/*
 * Holds the behaviour shared by the C and C++ analyzers: the constructor hands its language to the
 * C-like base, and constant detection is done by the C/C++ feature parser.
 */
package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

/**
 * Base class for C and C++ naming Analysis.
 */
public class CppAndCNamingConventionAnalyzerBase extends CLikeNamingConventionAnalyzer {

	/** Constructor */
	public CppAndCNamingConventionAnalyzerBase(ELanguage language) {
		super(language);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isConstant(ShallowEntity entity) {
		return CppLanguageFeatureParser.isConstant(entity);
	}

}
