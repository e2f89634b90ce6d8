/*
 * Holds preprocessor token replacements as a serializable element detail. The list can only be set
 * through the constructor, and no getter reads it here.
 */
package org.solmerio.engine.index.shared.element_details;

import eu.galriro.check.framework.preprocessor.c.new_c_preprocessor.PreprocessorTokenReplacement;

import java.util.List;

/** Detail storing preprocessor token replacements. */
public class PreprocessorExpansionsDetail extends TokenElementDetailBase {

	/** Serialization ID. */
	private static final long serialVersionUID = 1L;

	/** Replacements */
	@SuppressWarnings("unused")
	private final List<PreprocessorTokenReplacement> replacements;

	/** Constructor. */
	public PreprocessorExpansionsDetail(List<PreprocessorTokenReplacement> replacements) {
		// The given list reference is stored as passed, not copied.
		this.replacements = replacements;
	}
}
