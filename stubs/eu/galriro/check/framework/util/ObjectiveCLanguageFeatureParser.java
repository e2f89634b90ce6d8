// Stand-in for the check framework's Objective-C feature parser (the maker's language engine is not served).
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

/** Reads language features from Objective-C (and Swift-like) type entities. */
public class ObjectiveCLanguageFeatureParser {

	/** Returns the name of the super class: the first identifier after the ':' that follows the type's name. */
	public static Optional<String> getSuperClassName(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LBRACE) {
				break;
			}
			if (tokens.get(i).getType() == ETokenType.COLON
					&& tokens.get(i + 1).getType() == ETokenType.IDENTIFIER) {
				return Optional.of(tokens.get(i + 1).getText());
			}
		}
		return Optional.empty();
	}
}
