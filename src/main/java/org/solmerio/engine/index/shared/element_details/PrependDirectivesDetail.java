package org.solmerio.engine.index.shared.element_details;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link TokenElementDetail} for storing information about the #defines a token element has used for its text to be
 * scanned and added, so that the scanning config can be restored without complex operations.
 */
@IndexValueClass
public class PrependDirectivesDetail extends TokenElementDetailBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The preprocessor directives text prepended to {@link TokenElementInfo#getText()} */
	private final List<IToken> prependDirectives;

	/** Constructor */
	public PrependDirectivesDetail(List<IToken> prependDirectivesText) {
		// The token list is stored by reference, and the getter returns that same list.
		prependDirectives = prependDirectivesText;
	}

	/** Return the preprocessor directives text prepended to {@link TokenElementInfo#getText()} */
	public List<IToken> getPrependDirectiveTokens() {
		// Callers receive the stored list itself, not a copy.
		return prependDirectives;
	}

}
