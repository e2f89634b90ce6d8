package org.solmerio.engine.index.resource.utils;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Includes the parsing outcome from line-wise parsing of C/C++ include
 * directives. We consider a C/C++ include directive anything in a C/C++
 * pre-processed source that matches {@link CPreprocessor#INCLUDE_PATTERN}.
 */
public class CppIncludeTokenScanner {

	/**
	 * This method extracts the included names as written in the source file, i.e.
	 * excluding the quotation marks (") or the angle brackets (&lt; &gt;). It does
	 * not try to determine the target file.
	 * 
	 * Note: The returned names have a one-to-one mapping to the include directive
	 * tokens returned by {@link CPreprocessor#INCLUDE_PATTERN} matches, i.e. if any
	 * of these tokens isn't recognized the resulting list has fewer entries. This
	 * is the case if the cleanup of the name fails, because of macro complications
	 * or the directive is missing a name. Not all of the include directives with
	 * such issues can be easily excluded without running the macro parser.
	 */
	public static List<String> extractIncludeNamesFromTokens(List<IToken> tokens) {
		// Entries keep token order, one per recognized directive. An empty token list, or one
		// without include directives, yields an empty list, never null.
		List<String> includedNames = new ArrayList<>();

		for (IToken token : tokens) {
			// Tokens that are not include directives are ignored, so callers may pass a whole
			// token stream.
			if (!CPreprocessor.isIncludeDirectiveToken(token)) {
				continue;
			}

			String includedName = deriveIncludedNameFromIncludeTokenText(token);
			if (includedName == null) {
				// skipping here, because the token cannot be further parsed, if
				// extracting the included name fails. Extracting the included name can fail, if
				// the macro is too complicated to extract or if the token is missing the name
				// (which is an invalid use of #include)
				continue;
			}

			includedNames.add(includedName);
		}

		return includedNames;
	}

	/**
	 * Returns the included name for a single include directive. If it cannot be
	 * determined, null is returned.
	 */
	private static String deriveIncludedNameFromIncludeTokenText(IToken token) {
		// Line continuations are replaced first so that a directive split over several lines by
		// backslash-newline still matches the pattern.
		Matcher matcher = CPreprocessor.INCLUDE_PATTERN
				.matcher(CPreprocessingUtils.replaceLineContinuationChars(token.getText()));
		if (!matcher.find()) {
			// skip gracefully, if we can't find the included name in the include directive.
			return null;
		}

		// Group 1 is the name part, still carrying its quotes or angle brackets, which the cleanup
		// strips.
		return cleanupIncludeDirectiveNamePart(matcher.group(1));
	}

	/**
	 * Cleans up the included name of an include directive. Multiple whitespace
	 * characters (including line breaks) are replaced, macros and comments within
	 * the name are removed. Removes the enclosing quotation marks or angle brackets
	 * (&lt; &gt;) that are part of the include directive to give only the included
	 * name. Returns null, if the include directive name part couldn't be determined
	 * parsed.
	 */
	@VisibleForTesting
	static @Nullable String cleanupIncludeDirectiveNamePart(String includeDirectiveNamePart) {
		// The name part is scanned again as C++ so that comments and macros inside it become
		// separate tokens.
		List<IToken> includedNameTokens = CPreprocessingUtils.scanMacroContent(includeDirectiveNamePart, ELanguage.CPP);

		if (includedNameTokens.isEmpty()) {
			// skip gracefully when a macro that resolves to empty appears in the include
			// directive or an include directive is missing the included name at all
			return null;
		}

		// Macros are not expanded here, so the name is taken as written.
		Optional<String> result = CPreprocessor.extractIncludedNameWithoutMacroExpansion(includedNameTokens);
		if (result.isEmpty()) {
			// skip gracefully if a macro in the include directive can't be parsed or the
			// include directive has a wrong format
			return null;
		}

		return result.get();
	}

}
