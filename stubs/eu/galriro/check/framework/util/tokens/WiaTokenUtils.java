// Stand-in for the check framework's work item token utilities (the maker's language engine is not served).
package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/** Reads properties of work items (issues, requirements) from their tokens. */
public class WiaTokenUtils {

	/** Status values of closed items. */
	private static final Set<String> CLOSED_STATES = Set.of("closed", "done", "resolved", "fixed", "completed",
			"rejected", "obsolete");

	/**
	 * Whether the item is closed, read from its first "status: value" (or "state: value") entry; empty if there is
	 * none.
	 */
	public static Optional<Boolean> isItemClosed(List<IToken> tokens) {
		for (int i = 0; i + 2 < tokens.size(); i++) {
			String key = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if ((key.equals("status") || key.equals("state")) && tokens.get(i + 1).getType() == ETokenType.COLON) {
				return Optional.of(CLOSED_STATES.contains(tokens.get(i + 2).getText().toLowerCase(Locale.ROOT)));
			}
		}
		return Optional.empty();
	}
}
