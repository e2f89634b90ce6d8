package org.solmerio.engine.index.iec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the extractors of structured text exported by PLC programming systems. */
class StructuredTextElementInfoExtractorTest {

	/** An export with the PC WORX properties header, a description block and a worksheet marker. */
	private static final String PCWORX = "(*@PROPERTIES_EX@\nTYPE: POU\n*)\n(*@KEY@:DESCRIPTION*)\nDoubles\n"
			+ "(*@KEY@:END_DESCRIPTION*)\nFUNCTION_BLOCK FB\n(*@KEY@: WORKSHEET\nNAME: FB\n*)\nx := x * 2;\n"
			+ "END_FUNCTION_BLOCK\n";

	/**
	 * The PC WORX extractor takes only files with its header, the Bachmann one any export with markers; the markup is
	 * blanked out with the lines kept, so the code stays where it is in the file.
	 */
	@Test
	void exportMarkupIsBlankedOut() throws Exception {
		byte[] pcworx = PCWORX.getBytes(StandardCharsets.UTF_8);
		byte[] bachmann = PCWORX.substring(PCWORX.indexOf("(*@KEY@:DESCRIPTION")).getBytes(StandardCharsets.UTF_8);
		StructuredTextElementInfoExtractorPCWORX pcworxExtractor = new StructuredTextElementInfoExtractorPCWORX();
		StructuredTextElementInfoExtractorBachmann bachmannExtractor = new StructuredTextElementInfoExtractorBachmann();

		assertTrue(pcworxExtractor.canExtractFromSourceFile(ELanguage.IEC61131, pcworx, "a.st"));
		assertFalse(pcworxExtractor.canExtractFromSourceFile(ELanguage.IEC61131, bachmann, "a.st"));
		assertTrue(bachmannExtractor.canExtractFromSourceFile(ELanguage.IEC61131, bachmann, "a.st"));
		assertFalse(bachmannExtractor.canExtractFromSourceFile(ELanguage.IEC61131, "x := 1;".getBytes(), "a.st"));
		assertFalse(pcworxExtractor.canExtractFromSourceFile(ELanguage.TEXT, pcworx, "a.txt"));

		String text = pcworxExtractor.getElementInfo(ELanguage.IEC61131, pcworx, "a.st").getText();
		assertEquals(PCWORX.length(), text.length());
		assertEquals(PCWORX.lines().count(), text.lines().count());
		assertEquals("FUNCTION_BLOCK FB x := x * 2; END_FUNCTION_BLOCK", text.replaceAll("\\s+", " ").trim());
	}
}
