package org.solmerio.engine.index.analysis.comments;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Finds inline comments of fewer than two words. */
public class ShortInlineCommentAnalysis extends CommentClassificationAnalysisBase {

	/** The finding group. */
	public static final String FINDING_GROUP = "Short Inline Comment";

	/** Comments with fewer words are short. */
	private static final int MIN_WORDS = 2;

	@Override
	protected void analyzeComment(TokenElementInfo element, ClassifiedComment comment) {
		if (!isOfType(comment, ECommentType.INLINE) || comment.getContent().isBlank()) {
			return;
		}
		int words = comment.getContent().strip().split("\\s+").length;
		if (words < MIN_WORDS) {
			addFinding(element, comment, FINDING_GROUP, "Inline comment with only " + words + " word");
		}
	}
}
