package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Selects the entities between the coverage tool pragmas
 * <code>#pragma CTC SKIP</code> and <code>#pragma CTC ENDSKIP</code> and
 * collects the (1-based) lines they span, the pragma lines included. Entities
 * must be tested in their order in the file (as a pre-order traversal does).
 */
public class LineBasedCtcSkipPragmaFilter implements Predicate<ShallowEntity> {

	/** Start of a skipped region. */
	private static final Pattern SKIP = Pattern.compile("#\\s*pragma\\s+CTC\\s+SKIP\\b.*", Pattern.DOTALL);

	/** End of a skipped region. */
	private static final Pattern END_SKIP = Pattern.compile("#\\s*pragma\\s+CTC\\s+ENDSKIP\\b.*", Pattern.DOTALL);

	/** The lines in skipped regions. */
	private final Set<Integer> linesInCtcSkip = new HashSet<>();

	/** Whether the entities tested now are in a skipped region. */
	private boolean inSkip = false;

	@Override
	public boolean test(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (!tokens.isEmpty() && tokens.get(0).getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
			String directive = tokens.get(0).getText().trim();
			if (SKIP.matcher(directive).matches()) {
				inSkip = true;
				addLines(entity);
				return true;
			}
			if (END_SKIP.matcher(directive).matches()) {
				boolean wasInSkip = inSkip;
				inSkip = false;
				if (wasInSkip) {
					addLines(entity);
				}
				return wasInSkip;
			}
		}
		if (inSkip) {
			addLines(entity);
		}
		return inSkip;
	}

	/** Adds the lines of the entity. */
	private void addLines(ShallowEntity entity) {
		for (int line = entity.getStartLine(); line <= entity.getEndLine(); line++) {
			linesInCtcSkip.add(line);
		}
	}

	/** Returns the lines in skipped regions. */
	public Set<Integer> getLinesInCtcSkip() {
		return linesInCtcSkip;
	}
}
