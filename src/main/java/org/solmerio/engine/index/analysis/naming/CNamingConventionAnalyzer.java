package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * This analyzer checks the naming convention for C programs.
 */
public class CNamingConventionAnalyzer extends CppAndCNamingConventionAnalyzerBase {

	/** Constructor */
	public CNamingConventionAnalyzer() {
		super(ELanguage.C);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkType(TokenElementInfo element, ShallowEntity entity) {
		// Anonymous types carry the placeholder name "<anonymous>", which has no user-chosen
		// spelling, so only named types reach the base check.
		if ("<anonymous>".equals(entity.getName())) {
			// Ignore anonymous types
		} else {
			super.checkType(element, entity);
		}
	}

}
