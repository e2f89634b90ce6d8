package org.solmerio.engine.sourcecode.pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression over token types: each token type is written as
 * <code>&lt;TYPE&gt;</code> (e.g. <code>&lt;IF&gt;&lt;LPAREN&gt;</code>), and
 * the usual regular expression operators combine them, e.g.
 * <code>(&lt;IDENTIFIER&gt;&lt;DOT&gt;)*&lt;IDENTIFIER&gt;</code>.
 */
public class TokenTypePattern {

	/** A token type reference in the pattern. */
	private static final Pattern TYPE_REFERENCE = Pattern.compile("<([A-Z_0-9]+)>");

	/** First character of the encoding of token types. */
	private static final char ENCODING_BASE = '\uE000';

	/** The compiled pattern over the encoding. */
	private final Pattern pattern;

	/**
	 * Constructor.
	 *
	 * @throws IllegalArgumentException
	 *             if a referenced token type does not exist
	 */
	public TokenTypePattern(String tokenTypePattern) {
		Matcher references = TYPE_REFERENCE.matcher(tokenTypePattern);
		StringBuilder regex = new StringBuilder();
		while (references.find()) {
			ETokenType type = ETokenType.valueOf(references.group(1));
			references.appendReplacement(regex, Matcher.quoteReplacement(
					"\\x{" + Integer.toHexString(encode(type)) + "}"));
		}
		references.appendTail(regex);
		pattern = Pattern.compile(regex.toString());
	}

	/** Returns a matcher over the types of the given tokens. */
	public EnumPatternMatcher matcher(List<IToken> tokens) {
		StringBuilder encoded = new StringBuilder(tokens.size());
		for (IToken token : tokens) {
			encoded.append(encode(token.getType()));
		}
		return new EnumPatternMatcher(pattern.matcher(encoded));
	}

	/** Encodes a token type as one character. */
	private static char encode(ETokenType type) {
		return (char) (ENCODING_BASE + type.ordinal());
	}
}
