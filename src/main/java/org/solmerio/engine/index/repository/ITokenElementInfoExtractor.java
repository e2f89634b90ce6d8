package org.solmerio.engine.index.repository;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Creates the {@link BasicTokenElementInfo} of a source file in a special format, instead of the generic text-based
 * element the content updater creates otherwise.
 */
public interface ITokenElementInfoExtractor {

	/** Returns whether this extractor handles the given file. */
	boolean canExtractFromSourceFile(ELanguage language, byte[] content, String uniformPath);

	/** Creates the element info of the given file. */
	BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String uniformPath)
			throws SolmeRioException;
}
