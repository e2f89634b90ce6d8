package org.solmerio.engine.index.analysis.comments;

import java.util.regex.Pattern;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Finds comments with an exclamation or question mark as punctuation, which
 * hint at warnings or open questions left in the code.
 */
public class ExclamationQuestionMarkAnalysis extends CommentClassificationAnalysisBase {

	/** The finding group. */
	public static final String FINDING_GROUP = "Exclamation or Question Mark in Comment";

	/** A mark after a word, followed by white space or the end. */
	private static final Pattern MARK = Pattern.compile("[\\p{L}\\p{N})][!?]+(\\s|$)");

	@Override
	protected void analyzeComment(TokenElementInfo element, ClassifiedComment comment) {
		if (isOfType(comment, ECommentType.INLINE, ECommentType.INTERFACE, ECommentType.SECTION)
				&& MARK.matcher(comment.getContent()).find()) {
			addFinding(element, comment, FINDING_GROUP, "Comment contains an exclamation or question mark");
		}
	}
}
