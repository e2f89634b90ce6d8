package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Matches a statement without children whose first token has the given text, e.g. "goto". */
public class SimpleStatementMatcher implements IShallowEntityMatcher {

	private final String keyword;

	/** Constructor. */
	public SimpleStatementMatcher(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT && !entity.hasChildren()
				&& !entity.ownStartTokens().isEmpty() && keyword.equals(entity.ownStartTokens().get(0).getText());
	}
}
