package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;

/**
 * Appends a node for a case or default label, reached from the head of the
 * enclosing switch and, where the language lets the previous case fall
 * through, from the statements before it.
 */
public class CaseLabelRule implements IControlFlowRule {

	/** Whether a case's statements may run on into the next case. */
	private final boolean fallThrough;

	private final IShallowEntityMatcher caseMatcher;

	private final IShallowEntityMatcher defaultMatcher;

	private final IShallowEntityMatcher breakMatcher;

	private final IShallowEntityMatcher returnOrThrowMatcher;

	/** The keyword that starts a case label, e.g. "case". */
	private final String caseKeyword;

	/** The text that ends a label, e.g. ":". */
	private final String labelEnd;

	/** Constructor. */
	public CaseLabelRule(boolean fallThrough, IShallowEntityMatcher caseMatcher, IShallowEntityMatcher defaultMatcher,
			IShallowEntityMatcher breakMatcher, IShallowEntityMatcher returnOrThrowMatcher, String caseKeyword,
			String labelEnd) {
		this.fallThrough = fallThrough;
		this.caseMatcher = caseMatcher;
		this.defaultMatcher = defaultMatcher;
		this.breakMatcher = breakMatcher;
		this.returnOrThrowMatcher = returnOrThrowMatcher;
		this.caseKeyword = caseKeyword;
		this.labelEnd = labelEnd;
	}

	@Override
	public int apply(List<ShallowEntity> entities, DataFlowContext context) {
		ShallowEntity label = entities.get(0);
		ShallowEntity previous = getPreviousSibling(label);
		// Labels directly following each other share their statements.
		if (previous != null && !isLabel(previous) && (!fallThrough || breakMatcher.matches(previous)
				|| returnOrThrowMatcher.matches(previous))) {
			context.takeOpenEnds();
		}

		List<IToken> tokens = label.ownStartTokens();
		int start = 0;
		int end = tokens.size();
		for (int i = 0; i < tokens.size(); i++) {
			if (start == 0 && tokens.get(i).getText().equals(caseKeyword)) {
				start = i + 1;
			} else if (tokens.get(i).getText().equals(labelEnd)) {
				end = i;
			}
		}
		if (context.getSwitchHeads().peek() != null) {
			context.addOpenEnd(context.getSwitchHeads().peek(), null);
		}
		context.appendNode(tokens.subList(start, Math.max(start, end)), true);
		return 1;
	}

	/** Whether the entity is a case or default label. */
	private boolean isLabel(ShallowEntity entity) {
		return caseMatcher.matches(entity) || defaultMatcher.matches(entity);
	}

	/** Returns the sibling before the entity, or null. */
	private static ShallowEntity getPreviousSibling(ShallowEntity entity) {
		List<ShallowEntity> siblings = entity.getSiblings();
		int index = siblings.indexOf(entity);
		if (index <= 0) {
			return null;
		}
		return siblings.get(index - 1);
	}
}
