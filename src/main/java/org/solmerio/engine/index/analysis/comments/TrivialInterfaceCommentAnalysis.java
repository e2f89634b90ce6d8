package org.solmerio.engine.index.analysis.comments;

import java.util.Set;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Finds interface comments that only repeat the name of the documented entity:
 * all their words (stop words aside) occur in the name.
 */
public class TrivialInterfaceCommentAnalysis extends CommentClassificationAnalysisBase {

	/** The finding group. */
	public static final String FINDING_GROUP = "Trivial Member Comment";

	@Override
	protected void analyzeComment(TokenElementInfo element, ClassifiedComment comment) {
		if (!isOfType(comment, ECommentType.INTERFACE)) {
			return;
		}
		Set<String> nameWords = getEntityNameWords(comment);
		Set<String> commentWords = getWords(comment.getContent());
		if (!nameWords.isEmpty() && !commentWords.isEmpty() && nameWords.containsAll(commentWords)) {
			addFinding(element, comment, FINDING_GROUP,
					"Comment only repeats the name of " + comment.getCommentedEntity().getName());
		}
	}
}
