package org.solmerio.engine.index.iec;

/**
 * Extractor for structured text exported by the Bachmann PLC development tools: the code holds the tool's markup
 * comments {@code (*@KEY@: ... *)}, without the PC WORX properties header (files with that header are taken by
 * {@link StructuredTextElementInfoExtractorPCWORX}, which is asked first).
 */
public class StructuredTextElementInfoExtractorBachmann extends StructuredTextElementInfoExtractorBase {

	/** {@inheritDoc} */
	@Override
	protected boolean isInFormat(String text) {
		return text.contains("(*@KEY@:");
	}
}
