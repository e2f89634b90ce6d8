package org.solmerio.engine.sourcecode.util;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

/** Builds messages about places in source code, e.g. for parse problems. */
public class SourceCodeMessageUtils {

	/** The maximal number of tokens quoted in a message. */
	private static final int MAX_QUOTED_TOKENS = 20;

	/**
	 * Returns the message followed by the place of the tokens (origin and line,
	 * taken from the entity if there are no tokens) and the quoted tokens.
	 */
	public static String createMessage(String message, List<IToken> tokens, ShallowEntity entity) {
		StringBuilder result = new StringBuilder(message);
		if (!tokens.isEmpty()) {
			IToken first = tokens.get(0);
			result.append(" at ").append(first.getOriginId()).append(':').append(first.getLineNumber() + 1);
			String quoted = tokens.stream().limit(MAX_QUOTED_TOKENS).map(IToken::getText)
					.collect(Collectors.joining(" "));
			result.append(": '").append(quoted);
			if (tokens.size() > MAX_QUOTED_TOKENS) {
				result.append(" ...");
			}
			result.append('\'');
		} else if (entity != null) {
			result.append(" at line ").append(entity.getStartLine());
		}
		return result.toString();
	}
}
