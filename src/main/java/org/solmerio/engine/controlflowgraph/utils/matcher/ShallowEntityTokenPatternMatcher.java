/*
 * Tests an entity's own start tokens against a token pattern anchored to their beginning.
 */
package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

/** Matches an entity whose own start tokens begin with the pattern. */
public class ShallowEntityTokenPatternMatcher implements IShallowEntityMatcher {

	private final TokenPattern pattern;

	/** Constructor. */
	public ShallowEntityTokenPatternMatcher(TokenPattern pattern) {
		// The beginningOfStream prefix anchors the pattern, so the matchesAnywhere call at 403 is
		// tied to the first token.
		this.pattern = new TokenPattern().beginningOfStream().sequence(pattern);
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		return pattern.matchesAnywhere(entity.ownStartTokens());
	}
}
