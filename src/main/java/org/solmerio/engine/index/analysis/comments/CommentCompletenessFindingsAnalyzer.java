/*
 * Turns each selected entity that the base class reports as uncommented into an index finding,
 * stored per uniform path in a list map that getFindings returns. The inherited performAnalysis
 * calls analyzeEntity for every selected entity. Findings keep adding up across calls, since
 * nothing in this class clears them.
 */
package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/** Creates a finding for each selected entity without interface comment. */
public class CommentCompletenessFindingsAnalyzer extends CommentCompletenessAnalyzerBase {

	/** The finding group. */
	public static final String FINDING_GROUP = "Missing Interface Comment";

	/** The findings by path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor. */
	public CommentCompletenessFindingsAnalyzer(boolean requireDocComment, String selectorExpression,
			boolean allowCommentInside) {
		super(requireDocComment, selectorExpression, allowCommentInside);
	}

	@Override
	protected void analyzeEntity(TokenElementInfo element, ShallowEntity entity, boolean commented) {
		if (commented) {
			return;
		}
		String path = element.getUniformPath();
		// The region starts at the entity's first token in the file-wide token list.
		IToken first = entity.getAllTokensOfFile().get(entity.getStartTokenIndex());
		IToken lastOnLine = first;
		// Only start tokens on the first token's line extend the region, so a header that wraps
		// onto further lines is marked on its first line only.
		for (IToken token : entity.ownStartTokens()) {
			if (token.getLineNumber() == first.getLineNumber()) {
				lastOnLine = token;
			}
		}
		// Unnamed entities fall back to their subtype, so the message still names something.
		String name = entity.getName() == null ? entity.getSubtype() : entity.getName();
		// The end offset is one past the last same-line token's end offset. Start and end line are
		// both the first token's line plus one, so the finding always spans a single line.
		findings.add(path, new IndexFinding(FINDING_GROUP, CommentAnalysis.COMMENTS_FINDING_CATEGORY,
				"Interface comment missing for " + name, new TextRegionLocation(path, first.getOffset(),
						lastOnLine.getEndOffset() + 1, first.getLineNumber() + 1, first.getLineNumber() + 1)));
	}

	/** Returns the findings by path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}
}
