/*
 * Counts, for each element, the code characters and the comment content characters in its token
 * stream. It then sums the content lengths of its classified comments per comment kind. Each count
 * is appended under the element's uniform path to the pair list of its partition. The constructor
 * creates every partition once, so each analyzed element gets a value in every partition, zero
 * included. Repeated calls append further entries, and nothing here resets the lists.
 */
package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Counts the characters of code and of comments (without comment markers) of
 * elements, the comments also per classified kind.
 */
public class CommentMetricAnalysis {

	/** The partition of all comment characters. */
	public static final String COMMENT_CHARS = "comment-chars";

	/** The partition of code characters. */
	public static final String CODE_CHARS = "code-chars";

	/** The partitions of the kinds of comments. */
	private static final Map<ECommentType, String> PARTITIONS_BY_TYPE = new EnumMap<>(ECommentType.class);

	static {
		// Comment kinds missing from this map get no per-kind partition. The map's values also
		// decide which lists the constructor creates.
		PARTITIONS_BY_TYPE.put(ECommentType.COPYRIGHT, "comment-copyright-chars");
		PARTITIONS_BY_TYPE.put(ECommentType.HEADER, "comment-header-chars");
		PARTITIONS_BY_TYPE.put(ECommentType.INTERFACE, "comment-interface-chars");
		PARTITIONS_BY_TYPE.put(ECommentType.INLINE, "comment-inline-chars");
		PARTITIONS_BY_TYPE.put(ECommentType.SECTION, "comment-section-chars");
		PARTITIONS_BY_TYPE.put(ECommentType.TASK, "comment-task-chars");
		PARTITIONS_BY_TYPE.put(ECommentType.COMMENTED_OUT_CODE, "commented-code-chars");
	}

	/** The metric values by partition. */
	private final Map<String, PairList<String, Serializable>> metricValues = new LinkedHashMap<>();

	/** Constructor. */
	public CommentMetricAnalysis() {
		// Creating every list up front lets performAnalysis call get without null checks.
		metricValues.put(COMMENT_CHARS, new PairList<>());
		metricValues.put(CODE_CHARS, new PairList<>());
		PARTITIONS_BY_TYPE.values().forEach(partition -> metricValues.put(partition, new PairList<>()));
	}

	/** Counts the characters of the elements. */
	public void performAnalysis(List<TokenElementInfo> elements, CommentClassificationCache classificationCache) {
		for (TokenElementInfo element : elements) {
			String path = element.getUniformPath();
			// The language properties strip comment markers, so only comment text is counted, not
			// the markers.
			LanguageProperties languageProperties = LanguageProperties.of(element.getLanguage());
			int codeChars = 0;
			int commentChars = 0;
			for (IToken token : element.getTokens()) {
				ETokenClass tokenClass = token.getType().getTokenClass();
				if (tokenClass == ETokenClass.COMMENT) {
					commentChars += languageProperties.getCommentContent(token.getText()).length();
				} else if (tokenClass != ETokenClass.SYNTHETIC && tokenClass != ETokenClass.WHITESPACE) {
					codeChars += token.getText().length();
				}
			}
			metricValues.get(COMMENT_CHARS).add(path, (double) commentChars);
			metricValues.get(CODE_CHARS).add(path, (double) codeChars);

			// Per-kind sums come from the classification cache, not from the raw tokens. For
			// example, merge turns two inline comments of 5 and 7 characters into 12.
			Map<ECommentType, Integer> charsByType = new EnumMap<>(ECommentType.class);
			for (ClassifiedComment comment : classificationCache.getClassifiedComments(element)) {
				charsByType.merge(comment.getType(), comment.getContent().length(), Integer::sum);
			}
			// Every kind in the map gets a value for the path, 0 when the element had no comment
			// of that kind.
			PARTITIONS_BY_TYPE.forEach((type, partition) -> metricValues.get(partition).add(path,
					(double) charsByType.getOrDefault(type, 0)));
		}
	}

	/** Returns the metric values by partition. */
	public Map<String, PairList<String, Serializable>> getMetricValues() {
		return metricValues;
	}
}
