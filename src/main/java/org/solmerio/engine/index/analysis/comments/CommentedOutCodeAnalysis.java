/*
 * Reports each comment that the classification marks as commented-out code as a finding in its own
 * group. The inherited base decides which comments reach analyzeComment and how addFinding records
 * them.
 */
package org.solmerio.engine.index.analysis.comments;

import org.solmerio.engine.index.analysis.comments.ClassifiedComment.ECommentType;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Finds code that was commented out. */
public class CommentedOutCodeAnalysis extends CommentClassificationAnalysisBase {

	/** The finding group. */
	public static final String FINDING_GROUP = "Commented Out Code";

	@Override
	protected void analyzeComment(TokenElementInfo element, ClassifiedComment comment) {
		if (isOfType(comment, ECommentType.COMMENTED_OUT_CODE)) {
			addFinding(element, comment, FINDING_GROUP, "Commented-out code");
		}
	}
}
