/*
 * Reports interface comments whose content is blank as findings in their own group. The inherited
 * base supplies the comments and records the findings.
 */
package org.solmerio.engine.index.analysis.comments;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Finds interface comments without any text. */
public class EmptyInterfaceCommentAnalysis extends CommentClassificationAnalysisBase {

	/** The finding group. */
	public static final String FINDING_GROUP = "Empty Interface Comment";

	@Override
	protected void analyzeComment(TokenElementInfo element, ClassifiedComment comment) {
		// isBlank also counts content made only of whitespace as empty, not just zero-length
		// content.
		if (isOfType(comment, ECommentType.INTERFACE) && comment.getContent().isBlank()) {
			addFinding(element, comment, FINDING_GROUP, "Empty interface comment");
		}
	}
}
