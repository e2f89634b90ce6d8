package org.solmerio.engine.index.iec;

/**
 * Extractor for structured text exported by PC WORX: the export starts with its properties header
 * {@code (*@PROPERTIES_EX@ ... *)}.
 */
public class StructuredTextElementInfoExtractorPCWORX extends StructuredTextElementInfoExtractorBase {

	/** {@inheritDoc} */
	@Override
	protected boolean isInFormat(String text) {
		return text.stripLeading().startsWith("(*@PROPERTIES_EX@");
	}
}
