package org.solmerio.engine.index.analysis.comments;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Finds inline comments of more than ten lines. */
public class LongInlineCommentAnalysis extends CommentClassificationAnalysisBase {

	/** The finding group. */
	public static final String FINDING_GROUP = "Long Inline Comment";

	/** Comments with more lines are long. */
	private static final int MAX_LINES = 10;

	@Override
	protected void analyzeComment(TokenElementInfo element, ClassifiedComment comment) {
		if (isOfType(comment, ECommentType.INLINE) && comment.getLineCount() > MAX_LINES) {
			addFinding(element, comment, FINDING_GROUP,
					"Inline comment with " + comment.getLineCount() + " lines (more than " + MAX_LINES + ")");
		}
	}
}
