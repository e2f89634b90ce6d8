package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/** Reads package declarations of Java files. */
public class PackageDeclarationExtractor {

	/** Whether the token may be part of a package name: a name or a dot. */
	public static boolean isTokenTypeValidInPackageName(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER || token.getType() == ETokenType.DOT;
	}
}
