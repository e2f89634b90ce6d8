package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.code_clones.core.TokenUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Contains language-specific configuration for the statement aggregation.
 * <p>
 * This class collects the language-specific settings in one location. Languages that are not part of the
 * configuration below use a default: all statements are included, normalization is done by a C-like normalizer for
 * C-like languages and a generic normalizer otherwise, and the token stream is processed from its start.
 */
public class StatementNormalizationConfiguration {

	/** Predicates per language deciding which statements are included. */
	private static final Map<ELanguage, Predicate<List<TokenUnit>>> STATEMENT_PREDICATES = createStatementPredicatesMap();

	/** See {@link ITokenNormalizer}. */
	private static final Map<ELanguage, ITokenNormalizer> TOKEN_NORMALIZERS = CollectionUtils.asMap(new EnumMap<>(ELanguage.class),
			Pair.createPair(ELanguage.ABAP, new AbapNormalizer()), Pair.createPair(ELanguage.CS, new CsNormalizer()),
			Pair.createPair(ELanguage.CPP, new CppNormalizer()), Pair.createPair(ELanguage.C, new CppNormalizer()),
			Pair.createPair(ELanguage.NL_REQUIREMENTS, new WorkItemNormalizer()),
			Pair.createPair(ELanguage.NL_TESTS, new WorkItemNormalizer()),
			Pair.createPair(ELanguage.NL_ISSUES, new WorkItemNormalizer()));

	/**
	 * For COBOL, only the tokens after the PROCEDURE DIVISION header are considered, thus all tokens before are skipped
	 * by the start index finder.
	 */
	private static final Map<ELanguage, Function<List<IToken>, Integer>> START_INDEX_FINDERS =
			CollectionUtils.asMap(new EnumMap<>(ELanguage.class),
					Pair.createPair(ELanguage.COBOL,
							(Function<List<IToken>, Integer>) StatementNormalizationConfiguration::findCobolStartIndex));

	/** Methods per language for which only a conservative statement normalization is applied. */
	private static final Map<ELanguage, Set<String>> METHOD_NAMES_FOR_CONSERVATIVE_NORMALIZATION;

	static {
		// One set instance is shared by Objective-C and Objective-C++, so both languages always
		// get the same method names.
		HashSet<String> objectiveCMethods = CollectionUtils.asHashSet(
				"copy",
				"copyWithZone",
				"mutableCopy",
				"mutableCopyWithZone",
				"isEqual"
		);

		METHOD_NAMES_FOR_CONSERVATIVE_NORMALIZATION = CollectionUtils.asMap(new EnumMap<>(ELanguage.class),
				Pair.createPair(ELanguage.JAVA, CollectionUtils.asHashSet("toString", "hashCode", "equals")),
				Pair.createPair(ELanguage.OBJECTIVE_C, objectiveCMethods),
				Pair.createPair(ELanguage.OBJECTIVE_CPP, objectiveCMethods)
		);

	}

	/** Token types that start a JavaScript variable declaration. */
	private static final Set<ETokenType> JAVASCRIPT_VARIABLE = EnumSet.of(ETokenType.VAR, ETokenType.LET,
			ETokenType.CONST);

	/**
	 * Languages without a predicate keep every statement, including empty ones.
	 */
	private static final Predicate<List<TokenUnit>> DEFAULT_STATEMENT_PREDICATE = x -> true;
	private static final ITokenNormalizer DEFAULT_NORMALIZER = new GenericNormalizer();
	private static final ITokenNormalizer DEFAULT_CLIKE_NORMALIZER = new CLikeNormalizer();
	/**
	 * Languages without a start index finder process the token stream from its first token.
	 */
	private static final Function<List<IToken>, Integer> DEFAULT_START_INDEX_FINDER = x -> 0;

	/**
	 * Predicate instances are shared by related languages, for example one predicate for C, C++
	 * and OpenCL. Languages missing here fall back to the default predicate.
	 */
	private static UnmodifiableMap<ELanguage, Predicate<List<TokenUnit>>> createStatementPredicatesMap() {
		Map<ELanguage, Predicate<List<TokenUnit>>> map = new EnumMap<>(ELanguage.class);

		map.put(ELanguage.ADA, skipByFirstTokenType(ETokenType.WITH, ETokenType.USE, ETokenType.END));
		map.put(ELanguage.CS, StatementNormalizationConfiguration::isCsStatementIncluded);

		Predicate<List<TokenUnit>> cppPredicate = skipByFirstTokenType(ETokenType.PREPROCESSOR_INCLUDE);
		map.put(ELanguage.CPP, cppPredicate);
		map.put(ELanguage.C, cppPredicate);
		map.put(ELanguage.OPEN_CL, cppPredicate);

		Predicate<List<TokenUnit>> javaPredicate = skipByFirstTokenType(ETokenType.IMPORT, ETokenType.PACKAGE);
		map.put(ELanguage.JAVA, javaPredicate);
		map.put(ELanguage.XTEND, javaPredicate);
		map.put(ELanguage.GROOVY, javaPredicate);

		map.put(ELanguage.JAVASCRIPT, StatementNormalizationConfiguration::isJavaScriptStatementIncluded);

		map.put(ELanguage.VB, skipByFirstTokenType(ETokenType.IMPORTS));

		map.put(ELanguage.PYTHON, StatementNormalizationConfiguration::isPythonStatementIncluded);

		return CollectionUtils.asUnmodifiable(map);
	}

	/** Creates a predicate which returns false for statements whose first token is of one of the skipped types. */
	private static Predicate<List<TokenUnit>> skipByFirstTokenType(ETokenType... skippedStartTypes) {
		EnumSet<ETokenType> skipped = EnumSet.noneOf(ETokenType.class);
		Collections.addAll(skipped, skippedStartTypes);
		// The statement must not be empty, because the first unit is read without a size check.
		return tokens -> !skipped.contains(tokens.get(0).getType());
	}
	
	private static boolean isJavaScriptStatementIncluded(List<TokenUnit> units) {
		// Skips goog.require(...) statements and variable declarations that use require.
		if (unitCheck(units, 0, ETokenType.IDENTIFIER, "goog")
				&& unitCheck(units, 1, ETokenType.DOT, ".")
				&& unitCheck(units, 2, ETokenType.IDENTIFIER, "require")) {
			return false;
		}
		// The whole statement is searched, so a declaration such as "const x = require('y')" is
		// dropped wherever require appears. The check uses the unnormalized text.
		if (!units.isEmpty() && JAVASCRIPT_VARIABLE.contains(units.get(0).getType())
				&& CollectionUtils.anyMatch(units, unit -> unit.getType() == ETokenType.IDENTIFIER
				&& unit.getUnnormalizedContent().equals("require"))) {
			return false;
		}
		return true;
	}

	private static boolean isCsStatementIncluded(List<TokenUnit> units) {
		// Empty statements are kept rather than failing on the first unit.
		if (units.size() < 1) {
			return true;
		}
		if (units.get(0).getType() != ETokenType.USING) {
			return true;
		}
		// using statements that contain new (e.g. usingVar = new AMadeUpObject(parameter) )
		// should not be treated as import statements but as normal statements
		return units.stream().anyMatch(t -> t.getType() == ETokenType.NEW);
	}

	/**
	 * Leading synthetic tokens are skipped, and the first real token decides whether the statement
	 * is an import.
	 */
	private static boolean isPythonStatementIncluded(List<TokenUnit> units) {
		for (TokenUnit unit : units) {
			ETokenType type = unit.getType();
			if (type.getTokenClass() != ETokenType.ETokenClass.SYNTHETIC) {
				return type != ETokenType.IMPORT && type != ETokenType.FROM;
			}
		}
		// A statement made only of synthetic tokens, or an empty one, is dropped.
		return false;
	}

	/** Helper method to check the token type and content. */
	private static boolean unitCheck(List<TokenUnit> units, int index, ETokenType type, String text) {
		// The bounds check lets short statements return false instead of throwing.
		return index < units.size() && units.get(index).getType() == type
				&& units.get(index).getUnnormalizedContent().equals(text);
	}

	/**
	 * The result is the index just after the dot that ends the PROCEDURE DIVISION header. For
	 * example, with "PROCEDURE DIVISION USING X ." at indices 0 to 4 it returns 5.
	 */
	private static int findCobolStartIndex(List<IToken> tokens) {
		int procedureDivisionStatementStart = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0,
				new ETokenType[] { ETokenType.PROCEDURE, ETokenType.DIVISION });
		if (procedureDivisionStatementStart == -1) {
			// Without a procedure division, tokens.size() is returned, so no tokens are processed.
			return tokens.size();
		}
		// The dot search starts at the PROCEDURE token, so an earlier dot is never matched.
		int procedureDivisionStatementEnd = TokenStreamUtils.firstTokenOfType(tokens,
				procedureDivisionStatementStart, new ETokenType[] { ETokenType.DOT });
		if (procedureDivisionStatementEnd == -1) {
			return tokens.size();
		}

		return procedureDivisionStatementEnd + 1;
	}

	/** Returns the token normalizer to use for the given language. */
	public static ITokenNormalizer getTokenNormalization(ELanguage language) {
		// An explicit mapping takes precedence over the C-like check. C and C++ are C-like but
		// still use CppNormalizer.
		ITokenNormalizer normalizer = TOKEN_NORMALIZERS.get(language);
		if (normalizer != null) {
			return normalizer;
		}
		if (LanguageProperties.of(language).isCLike()) {
			return DEFAULT_CLIKE_NORMALIZER;
		}
		return DEFAULT_NORMALIZER;
	}

	/** Returns the predicate indicating which statements are considered for normalization. */
	public static Predicate<List<TokenUnit>> getStatementPredicate(ELanguage language) {
		return STATEMENT_PREDICATES.getOrDefault(language, DEFAULT_STATEMENT_PREDICATE);
	}

	/** Returns the function to find the start index for regions in the token stream. */
	public static Function<List<IToken>, Integer> getStartIndexFinder(ELanguage language) {
		return START_INDEX_FINDERS.getOrDefault(language, DEFAULT_START_INDEX_FINDER);
	}

	public static Set<String> getMethodNamesForConservativeNormalization(ELanguage language) {
		// Unlisted languages get an empty set, never null.
		return METHOD_NAMES_FOR_CONSERVATIVE_NORMALIZATION.getOrDefault(language, Collections.emptySet());
	}
}
