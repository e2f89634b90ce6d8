// Stand-in for the check framework's token element context (the maker's language engine is not served).
package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/** Base of the contexts in which checks see a token element; holds the helpers for its entity trees. */
public abstract class TokenElementContextBase {

	/** Returns deep copies of the entity trees. */
	public static List<ShallowEntity> cloneShallowEntities(List<ShallowEntity> entities) {
		if (entities.isEmpty()) {
			return new ArrayList<>();
		}
		List<IToken> tokens = entities.get(0).getAllTokensOfFile();
		int[] identity = new int[tokens.size() + 1];
		for (int i = 0; i < identity.length; i++) {
			identity[i] = i;
		}
		return copy(entities, tokens, identity, true);
	}

	/**
	 * Returns copies of the entity trees over the tokens of the file without C preprocessor directives; the entities
	 * of the directives themselves are left out.
	 */
	public static List<ShallowEntity> filterCPreprocessorTokens(List<ShallowEntity> entities) {
		if (entities.isEmpty()) {
			return new ArrayList<>();
		}
		List<IToken> allTokens = entities.get(0).getAllTokensOfFile();
		List<IToken> filtered = new ArrayList<>();
		int[] indexMap = new int[allTokens.size() + 1];
		for (int i = 0; i < allTokens.size(); i++) {
			indexMap[i] = filtered.size();
			if (!isPreprocessorToken(allTokens.get(i))) {
				filtered.add(allTokens.get(i));
			}
		}
		indexMap[allTokens.size()] = filtered.size();
		return copy(entities, filtered, indexMap, false);
	}

	private static List<ShallowEntity> copy(List<ShallowEntity> entities, List<IToken> tokens, int[] indexMap,
			boolean keepPreprocessorEntities) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (keepPreprocessorEntities || !isPreprocessorEntity(entity)) {
				result.add(entity.copy(tokens, indexMap,
						child -> keepPreprocessorEntities || !isPreprocessorEntity(child)));
			}
		}
		for (ShallowEntity entity : result) {
			entity.setTopLevelEntities(result);
		}
		return result;
	}

	private static boolean isPreprocessorToken(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				|| token.getType() == ETokenType.PREPROCESSOR_INCLUDE;
	}

	private static boolean isPreprocessorEntity(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && entity.includedTokens().size() == 1
				&& isPreprocessorToken(entity.includedTokens().get(0));
	}
}
