package org.solmerio.engine.index.iec;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.repository.ITokenElementInfoExtractor;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * Base class of the extractors for IEC 61131-3 structured text that a PLC programming system exported in its text
 * format. Such an export holds, next to the code, the system's own markup in comments of the form
 * {@code (*@KEY@: ... *)} or {@code (*@PROPERTIES_EX@ ... *)} and description blocks between
 * {@code (*@KEY@:DESCRIPTION*)} and {@code (*@KEY@:END_DESCRIPTION*)}. The element's text is the file's text with
 * that markup blanked out (line breaks are kept, so lines and offsets stay those of the file).
 */
public abstract class StructuredTextElementInfoExtractorBase implements ITokenElementInfoExtractor {

	/** A description block of the export, from its start marker to its end marker. */
	private static final Pattern DESCRIPTION_BLOCK = Pattern
			.compile("\\(\\*@KEY@:\\s*DESCRIPTION\\s*\\*\\).*?\\(\\*@KEY@:\\s*END_DESCRIPTION\\s*\\*\\)", Pattern.DOTALL);

	/** A markup comment of the export. */
	private static final Pattern MARKUP_COMMENT = Pattern.compile("\\(\\*@[A-Z_]+@.*?\\*\\)", Pattern.DOTALL);

	/** Returns whether the text (the file's start) is in the format of this extractor. */
	protected abstract boolean isInFormat(String text);

	/** {@inheritDoc} */
	@Override
	public boolean canExtractFromSourceFile(ELanguage language, byte[] content, String uniformPath) {
		return language == ELanguage.IEC61131 && isInFormat(decode(content));
	}

	/** {@inheritDoc} */
	@Override
	public BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String uniformPath) {
		StringBuilder text = new StringBuilder(decode(content));
		blankOut(text, DESCRIPTION_BLOCK);
		blankOut(text, MARKUP_COMMENT);
		return new BasicTokenElementInfo(uniformPath, language, false, text.toString(), Collections.emptyList(),
				Collections.emptyList());
	}

	/** Replaces all characters of the matches of the pattern, but line breaks, by spaces. */
	private static void blankOut(StringBuilder text, Pattern pattern) {
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			for (int i = matcher.start(); i < matcher.end(); i++) {
				if (text.charAt(i) != '\n') {
					text.setCharAt(i, ' ');
				}
			}
		}
	}

	/**
	 * Returns the text of the content with line breaks unified: UTF-8 where the content is valid UTF-8, else
	 * ISO-8859-1 (the exports are written in the system's single-byte code page).
	 */
	private static String decode(byte[] content) {
		try {
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content));
			return RepositoryContentUpdaterUtils.getTextContent(content, StandardCharsets.UTF_8);
		} catch (CharacterCodingException e) {
			return RepositoryContentUpdaterUtils.getTextContent(content, StandardCharsets.ISO_8859_1);
		}
	}
}
