package org.solmerio.engine.index.analysis.comments;

import java.util.Set;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Finds interface comments that share no word (compared by their first
 * letters) with the name of the documented entity.
 */
public class UnrelatedInterfaceCommentAnalysis extends CommentClassificationAnalysisBase {

	/** The finding group. */
	public static final String FINDING_GROUP = "Unrelated Member Comment";

	/** Words are compared by this many first letters. */
	private static final int STEM_LENGTH = 4;

	@Override
	protected void analyzeComment(TokenElementInfo element, ClassifiedComment comment) {
		if (!isOfType(comment, ECommentType.INTERFACE)) {
			return;
		}
		Set<String> nameWords = getEntityNameWords(comment);
		Set<String> commentWords = getWords(comment.getContent());
		if (nameWords.isEmpty() || commentWords.isEmpty()) {
			return;
		}
		boolean related = nameWords.stream().map(UnrelatedInterfaceCommentAnalysis::stem)
				.anyMatch(nameStem -> commentWords.stream().anyMatch(word -> stem(word).equals(nameStem)));
		if (!related) {
			addFinding(element, comment, FINDING_GROUP,
					"Comment seems unrelated to the name of " + comment.getCommentedEntity().getName());
		}
	}

	/** Returns the first letters a word is compared by. */
	private static String stem(String word) {
		return word.substring(0, Math.min(STEM_LENGTH, word.length()));
	}
}
