package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Locale;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Helpers for the names of C/C++ dependency targets. */
public class CppDependencyUtils {

	/**
	 * Returns the (possibly qualified) name of a method entity, e.g. "A::foo" for
	 * "void A::foo(int x)", or null if it has none.
	 */
	public static @Nullable String getMethodName(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.LPAREN) {
				continue;
			}
			int end = i - 1;
			if (end < 0 || tokens.get(end).getType() != ETokenType.IDENTIFIER) {
				return entity.getName();
			}
			int start = end;
			while (start >= 2 && tokens.get(start - 1).getType() == ETokenType.SCOPE
					&& tokens.get(start - 2).getType() == ETokenType.IDENTIFIER) {
				start -= 2;
			}
			StringBuilder name = new StringBuilder();
			for (IToken token : tokens.subList(start, end + 1)) {
				name.append(token.getText());
			}
			return name.toString();
		}
		return entity.getName();
	}

	/**
	 * Normalizes a header path for case insensitive resolution: forward slashes
	 * and lower case.
	 */
	public static String normalizeHeaderPath(String headerPath) {
		return headerPath.replace('\\', '/').toLowerCase(Locale.ROOT);
	}
}
