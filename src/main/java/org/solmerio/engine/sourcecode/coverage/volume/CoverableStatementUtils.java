package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility class to determine which statements are considered coverable.
 */
public final class CoverableStatementUtils {

	/**
	 * Most languages treat a statement containing none of these tokens as a declaration in
	 * isNonCoverableDeclaration. For example, "int x;" has none, while "x = f();" has EQ and
	 * LPAREN. A right shift scanned as two GT tokens is detected separately by containsCppRShift.
	 */
	private static final EnumSet<ETokenType> COVERAGE_REQUIRED_TOKEN_TYPES = EnumSet.of(
			// assignment operations
			ETokenType.EQ,
			// function calls
			ETokenType.LPAREN,
			// left shift operator
			ETokenType.LSHIFT,
			// increment / decrement operators
			ETokenType.PLUSPLUS, ETokenType.MINUSMINUS,
			// assignment shorthand operators
			ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ,
			ETokenType.MODEQ, ETokenType.POWEREQ, ETokenType.XOREQ, ETokenType.ANDEQ, ETokenType.OREQ,
			ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.RSHIFT);

	/**
	 * Token types that may start a Python name annotation.
	 */
	private static final EnumSet<ETokenType> PYTHON_NAME_TOKEN_TYPES = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.MATCH,
			ETokenType.CASE);

	/**
	 * A statement starting with one of these stays coverable even without assignment or call
	 * tokens, e.g. "return;" or "break;".
	 */
	private static final EnumSet<ETokenType> JUMP_KEYWORDS = EnumSet.of(ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.RETURN,
			ETokenType.YIELD, ETokenType.THROW, ETokenType.GOTO);

	/**
	 * Entity types that are considered coverable by default.
	 */
	private static final EnumSet<EShallowEntityType> DEFAULT_COVERABLE_ENTITY_TYPES = EnumSet.of(
			EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE /* includes enum literals */,
			EShallowEntityType.METHOD);

	/**
	 * Some JavaScript functions require special handling.
	 */
	private static final Set<String> JAVASCRIPT_FUNCTION_DECLARATION_SUBTYPES = Set.of("named function",
			"function declaration");
	/**
	 * Functions with these subtypes are coverable only when some ancestor is a method or
	 * statement.
	 */
	private static final Set<String> JAVASCRIPT_FUNCTION_ASSIGNMENT_SUBTYPES = Set.of("assigned function",
			"assigned lambda");

	/** List containing the subtypes that we filter out */
	private static final Set<String> FILTERED_SUBTYPES = new CaseInsensitiveStringSet(Set.of("else", "try", "finally",
			"ranges", "field-groups",
			"types",
			"except",
			"property",
			"empty statement"
	));

	/** pattern for statements when using Objective C message sends */
	private static final TokenPattern OBJECTIVE_C_MESSAGE_STATEMENT_PATTERN = TokenPattern.of().
			// [self/super/<identifier> <identifier>
			sequence(ETokenType.LBRACK, EnumSet.of(ETokenType.IDENTIFIER, ETokenType.SELF, ETokenType.SUPER), ETokenType.IDENTIFIER).
			// there could be additional message sends in nested brackets, e.g. [[person firstName] capitalizedString]
			skipNested(ETokenType.LBRACK, ETokenType.RBRACK, true).
			// skip everything until the appropriate closing bracket or semicolon
			skipTo(ETokenType.RBRACK, ETokenType.SEMICOLON);

	/** Filters non-coverable statements from the given list. */
	public static Collection<ShallowEntity> filterNonCoverableStatements(List<ShallowEntity> statements) {
		// Keeps exactly the statements for which isNonCoverableEntity is false.
		return CollectionUtils.filter(statements, entity -> !isNonCoverableEntity(entity));
	}

	/**
	 * The order matters. Empty entities, filtered subtypes and toggled attributes are excluded
	 * first. Dart getters and assigned JavaScript lambda bodies are kept before the general method
	 * rule can exclude them. The Objective-C message check runs only for entities that passed the
	 * method rule.
	 */
	private static boolean isNonCoverableEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		// Empty token lists are rejected here; the later calls to getFirst rely on that.
		if (tokens.isEmpty() || FILTERED_SUBTYPES.contains(entity.getSubtype())) {
			return true;
		}

		// With this toggle on, attributes are excluded for every language.
		if (entity.getType() == EShallowEntityType.ATTRIBUTE && EFeatureToggle.SKIP_CLASS_ATTRIBUTES_FOR_COVERAGE.isEnabled()) {
			return true;
		}

		ELanguage language = tokens.getFirst().getLanguage();

		if (isDartGetter(entity, language)) {
			return false;
		}

		if (isJavaScriptAssignedLambdaExpressionBody(entity)) {
			return false;
		}
		// Methods are excluded here for every language except C#, Swift and, depending on subtype
		// and nesting, JavaScript.
		if (isDefinitelyNonCoverableMethodEntity(entity, language)) {
			return true;
		}
		// A message send such as "[obj doSomething];" has no assignment or call token, so it is
		// kept before the declaration heuristics could drop it.
		if (language == ELanguage.OBJECTIVE_C && isObjectMessagingStatement(entity)) {
			return false;
		}

		return switch (language) {
		case ABAP ->
		// Data declaration statements are ignored for coverage
		isNonCoverableType(entity, language) ||
				isNonCoverableAbapStatement(entity);
		case ADA ->
				isNonCoverableType(entity, language) ||
						// Case alternatives of the form 'when choice => ...' are ignored for coverage
						isWhenWithinCase(entity);
		case C, CPP, CPP_MS_CLI, OBJECTIVE_C, OBJECTIVE_CPP ->
				isNonCoverableDeclaration(entity, language) ||
						isNonCoverableCStatement(entity, tokens);
		case GROOVY ->
				isNonCoverableType(entity, language);
		case PYTHON ->
				isNonCoverableType(entity, language) ||
						isNonExecutedPythonAnnotation(entity);
		// Only plain statements count for IEC61131; methods and attributes are always excluded.
		case IEC61131 ->
				entity.getType() != EShallowEntityType.STATEMENT;
		case SWIFT -> !isCoverableInSwift(entity);
		// Languages without a case of their own use only the declaration heuristics.
		default -> isNonCoverableDeclaration(entity, language);
		};
	}

	/**
	 * Whether the entity is a Python name annotation without assigned value inside a class body or function.
	 *
	 * <p>Does not handle annotations of global statements, i.e. entities without a parent.
	 */
	private static boolean isNonExecutedPythonAnnotation(ShallowEntity entity) {
		// Example: "x: int" directly in a class body or anywhere inside a function is
		// non-coverable, while "x: int = 0" is not. A module-level annotation has no parent and is
		// not excluded by this check.
		boolean isAttributeOrSimpleStatement = entity.getType() == EShallowEntityType.ATTRIBUTE
				|| "simple statement".equals(entity.getSubtype());
		if (isAttributeOrSimpleStatement && isPythonNameAnnotationWithoutValue(entity.includedTokens())) {
			ShallowEntity parent = entity.getParent();
			if (parent == null) {
				return false;
			}

			boolean isDirectlyInClassBody = parent.getType() == EShallowEntityType.TYPE;

			return isDirectlyInClassBody || isInPythonFunction(entity);
		}
		return false;
	}

	private static boolean isPythonNameAnnotationWithoutValue(List<IToken> tokens) {
		// MATCH and CASE are accepted because match and case are soft keywords in Python that can
		// also serve as names.
		boolean startsWithNameAndColon = PYTHON_NAME_TOKEN_TYPES.stream()
				.anyMatch(nameTokenType -> TokenStreamUtils.startsWith(tokens, nameTokenType, ETokenType.COLON));
		if (!startsWithNameAndColon) {
			return false;
		}
		// Only an EQ outside brackets counts as a value, so "x: Annotated[int, f(a=1)]" has none.
		return TokenStreamUtils.findFirstTopLevel(tokens, ETokenType.EQ, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES) == -1;
	}

	/**
	 * The nearest enclosing method or class decides. A statement in a class defined inside a
	 * function is not in a function.
	 */
	private static boolean isInPythonFunction(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			if (parent.getType() == EShallowEntityType.METHOD) {
				return true;
			} else if (parent.getType() == EShallowEntityType.TYPE) {
				return false;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/** Whether the given entity is a Dart getter method. */
	private static boolean isDartGetter(ShallowEntity entity, ELanguage language) {
		// Any GET token among all included tokens, body included, marks the method as a getter.
		return language == ELanguage.DART && entity.getType() == EShallowEntityType.METHOD &&
				entity.includedTokens().stream().anyMatch(t -> t.getType() == ETokenType.GET);
	}

	private static boolean isCoverableInSwift(ShallowEntity entity) {
		// Protocol members are never coverable, however deeply they are nested in the protocol.
		if (isInSwiftProtocol(entity)) {
			return false;
		} else if (entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getSubtype().equals("attribute")) {
			// Attributes with children are coverable. Otherwise only non-static attributes with an
			// EQ in their start tokens are coverable.
			if (entity.hasChildren()) {
				return true;
			}
			if (TokenStreamUtils.containsAny(entity.ownStartTokens(), ETokenType.STATIC)) {
				return false;
			}
			return TokenStreamUtils.containsSequence(entity.ownStartTokens(), ETokenType.EQ);
		} else if (entity.getType() == EShallowEntityType.META && "annotation".equals(entity.getSubtype())
				&& hasParentOfSubtype(entity, "struct")) {
			return true;
		}

		// Everything else in Swift is coverable only if it is a method.
		return entity.getType() == EShallowEntityType.METHOD;
	}

	/** Returns whether the given entity has a Swift protocol as parent in the entity hierarchy. */
	private static boolean isInSwiftProtocol(ShallowEntity entity) {
		return ShallowEntityTraversalUtils.findParentEntityWithSubType(entity, "protocol").isPresent();
	}

	/** Indicates whether the given entity is a method that can definitely not be coverable. */
	private static boolean isDefinitelyNonCoverableMethodEntity(ShallowEntity entity, ELanguage language) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}
		if (language == ELanguage.CS || language == ELanguage.SWIFT) {
			// C# methods are almost always coverable
			return false;
		}
		if (language == ELanguage.JAVASCRIPT) {
			return isNonCoverableJavaScriptMethod(entity);
		}
		return true;
	}

	private static boolean isNonCoverableJavaScriptMethod(ShallowEntity entity) {
		String subtype = entity.getSubtype();
		// Named functions, function declarations and constructors are never coverable in
		// JavaScript.
		if (JAVASCRIPT_FUNCTION_DECLARATION_SUBTYPES.contains(subtype)) {
			return true;
		}

		if ("constructor".equals(subtype)) {
			// JavaScript class constructors do not count as coverable.
			return true;
		}

		if (JAVASCRIPT_FUNCTION_ASSIGNMENT_SUBTYPES.contains(subtype)) {
			// Assigned functions are only coverable if they are nested inside a function or statement.
			return !isNestedInMethodOrStatement(entity);
		}

		// Other functions are only coverable at the top level.
		ShallowEntity parent = entity.getParent();
		return parent != null;
	}

	/**
	 * Any ancestor counts, not just the direct parent.
	 */
	private static boolean isNestedInMethodOrStatement(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			EShallowEntityType type = parent.getType();
			if (type == EShallowEntityType.METHOD || type == EShallowEntityType.STATEMENT) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Whether a compound lambda expression is used as the right-hand side of
	 * an assignment in JavaScript. An example for such a lambda expression is
	 * <code>let f = () => { ... };</code>
	 * Note that if the lambda expression starts with an opening parenthesis it is being used as instant invoking,
	 * e.g. <code>const f = (() => { ... })();</code>
	 */
	/* package */ static boolean isJavaScriptAssignedLambdaExpressionBody(ShallowEntity entity) {
		// Requires subtype "lambda expression" with a direct parent of subtype "assigned lambda",
		// and JavaScript as the language of the first token. An empty token list yields false.
		ShallowEntity parent = entity.getParent();
		if (parent == null
				|| !"lambda expression".equals(entity.getSubtype())
				|| !"assigned lambda".equals(parent.getSubtype())) {
			return false;
		}

		List<IToken> tokens = entity.includedTokens();
		return !tokens.isEmpty() && tokens.getFirst().getLanguage() == ELanguage.JAVASCRIPT;
	}

	private static boolean isNonCoverableCStatement(ShallowEntity entity, List<IToken> tokens) {
		// Global variables, struct members and enum literals are never coverable. For struct, only
		// the direct parent is checked.
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			if ("global variable".equals(entity.getSubtype())) {
				return true;
			}
			if (hasParentOfSubtype(entity, "struct")) {
				return true;
			}
			if ("enum literal".equals(entity.getSubtype())) {
				return true;
			}
		}
		return isCompileTimeEvaluatedCStatement(entity, tokens);
	}

	/** Checks for compile-time evaluated expressions */
	private static boolean isCompileTimeEvaluatedCStatement(ShallowEntity entity, List<IToken> tokens) {
		// static_assert and "if constexpr" are resolved at compile time. The latter needs more
		// than two tokens with CONSTEXPR second, as in "if constexpr (".
		if (!tokens.isEmpty() && tokens.get(0).getType() == ETokenType.STATIC_ASSERT) {
			return true;
		}

		// if constexpr expressions with an additional constexpr token are not reported at runtime
		return "if".equals(entity.getSubtype()) && tokens.size() > 2 && tokens.get(1).getType() == ETokenType.CONSTEXPR;
	}

	/**
	 * Whether the given entity is a declaration. The given language is used to
	 * determine how declarations are determined.
	 */
	private static boolean isNonCoverableDeclaration(ShallowEntity entity, ELanguage language) {
		// Constructors with an initializer list are kept ahead of every other declaration rule.
		if (ShallowParsingUtils.isConstructorWithInitializerList(language, entity)) {
			return false;
		}
		if (isNonCoverableType(entity, language)) {
			// let's simply assume, that these only contain non-coverable declarations
			return true;
		}

		List<IToken> tokens = entity.includedTokens();

		// The caller has already rejected empty token lists, so a first token always exists here.
		if (JUMP_KEYWORDS.contains(tokens.getFirst().getType())) {
			return false;
		}

		if (language == ELanguage.CPP || language == ELanguage.CPP_MS_CLI) {
			// null means undecided, so the general rules below still apply.
			Boolean result = isCppNonCoverableConstantOrInitialization(entity, tokens);
			if (result != null) {
				return result;
			}
		}

		if (language == ELanguage.CS) {
			// Expression-bodied content and auto-properties stay coverable; every other C# method
			// is excluded.
			if (isCsExpressionBodiedMethodContent(entity)) {
				return false;
			}
			if (isCsAutoProperty(entity)) {
				return false;
			}
			if (entity.getType() == EShallowEntityType.METHOD) {
				// other methods are not coverable
				return true;
			}
		}

		// Go constants and variables with a parent are coverable. Package-level ones are always
		// excluded below, either by the token test or by the switch.
		if (language == ELanguage.GO && isNonTopLevelGoVariable(entity)) {
			return false;
		}

		// Statements without tokens that force coverage are treated as declarations
		if (!language.equals(ELanguage.KOTLIN) && !isJavaScriptEnum(language, entity) &&
				!containsCoverageRequiringTokenTypes(language, tokens)) {
			return true;
		}

		// Otherwise, use language-specific heuristics to determine whether this entity is a non-coverable declaration.
		return switch (language) {
		// Reached only by entities with a coverage-requiring token, or by Kotlin entities and
		// JavaScript enums. The default keeps them coverable.
		case CS ->
		// constants are not covered
		TokenStreamUtils.contains(tokens, ETokenType.CONST);
		case JAVA ->
		// primitive constants: static final foo a = "a";
		isPrimitiveJavaConstant(tokens);
		case KOTLIN ->
		// We assume all top-level const declarations are constants and thus will never be covered
		isTopLevelKotlinConstant(entity, tokens);
		case JAVASCRIPT ->
		isJavaScriptNonCoverableDeclaration(entity);
		case GO ->
		isTopLevelGoVariable(entity);
		default ->
		false;
		};
	}

	private static boolean containsCoverageRequiringTokenTypes(ELanguage language, List<IToken> tokens) {
		return TokenStreamUtils.containsAny(tokens, COVERAGE_REQUIRED_TOKEN_TYPES) || containsCppRShift(language, tokens);
	}

	/** Whether two adjacent GT tokens form a right shift in C and its derivatives. */
	private static boolean containsCppRShift(ELanguage language, List<IToken> tokens) {
		// Template closers can be scanned as two GT tokens, so a pair counts as a right shift only
		// when directly adjacent in the text. GTs at offsets 10 and 11 match; at 10 and 12 ("> >")
		// they do not.
		if (!LanguageGroups.C_AND_DERIVATIVES.contains(language)) {
			return false;
		}
		for (int gtIndex : TokenStreamUtils.findAll(tokens, ETokenType.GT)) {
			// A GT that is the last token has no successor, and the search ends with false.
			if (tokens.size() == gtIndex + 1) {
				return false;
			}
			IToken gtToken = tokens.get(gtIndex);
			IToken nextGtToken = tokens.get(gtIndex + 1);
			if (nextGtToken.getType() == ETokenType.GT && gtToken.getOffset() + 1 == nextGtToken.getOffset()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Heuristic to check whether a simple statement contains an Objective-C message send.
	 */
	private static boolean isObjectMessagingStatement(ShallowEntity entity) {
		// Only simple statements are matched, and only against their own start tokens.
		List<IToken> tokens = entity.ownStartTokens();
		return "simple statement".equals(entity.getSubtype())
				&& OBJECTIVE_C_MESSAGE_STATEMENT_PATTERN.matchesAnywhere(tokens);
	}

	/** Whether the given element has a parent of the given subtype. */
	private static boolean hasParentOfSubtype(ShallowEntity entity, String subtype) {
		// Only the direct parent is compared, ignoring case; a null parent subtype never matches.
		return entity.getParent() != null && subtype.equalsIgnoreCase(entity.getParent().getSubtype());
	}

	private static boolean isNonCoverableType(ShallowEntity entity, ELanguage language) {
		// CommonJS require annotations and JavaScript enums are exempt from the type rule.
		// Everything else outside STATEMENT, ATTRIBUTE and METHOD is non-coverable.
		if (language == ELanguage.JAVASCRIPT && (entity.getType() == EShallowEntityType.META && "commonjs require".equals(entity.getSubtype()) ||
				isJavaScriptEnum(language, entity))) {
			return false;
		}
		return !DEFAULT_COVERABLE_ENTITY_TYPES.contains(entity.getType());
	}

	/**
	 * Whether this statement is the content of an expression bodied method in C#
	 */
	private static boolean isCsExpressionBodiedMethodContent(ShallowEntity statement) {
		// Example: in "int Foo() => 42;" the parent's own start tokens end in "=>", so the
		// statement holding 42 is its content.
		ShallowEntity parent = statement.getParent();
		if (parent == null || parent.getType() != EShallowEntityType.METHOD && parent.getType() != EShallowEntityType.ATTRIBUTE) {
			return false;
		}

		IToken parentEnd = CollectionUtils.getLast(parent.ownStartTokens());
		return parentEnd != null && parentEnd.getType() == ETokenType.DOUBLE_ARROW;
	}

	/**
	 * Whether this method is an auto-property in C#
	 */
	private static boolean isCsAutoProperty(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}
		// Checks the parent's parent, so an accessor of a property declared in an interface is
		// excluded.
		if (entity.getParent() != null && hasParentOfSubtype(entity.getParent(), "interface")) {
			// Interface properties are not covered.
			return false;
		}
		String subtype = entity.getSubtype();
		return "empty get".equals(subtype) || "empty set".equals(subtype);
	}

	/**
	 * Returns true if the statement is a constant or an attribute initialization, false if it's a normal statement
	 * and null if not determined yet.
	 */
	private static @Nullable Boolean isCppNonCoverableConstantOrInitialization(ShallowEntity statement, List<IToken> tokens) {
		// Static const attributes are class constants and never coverable.
		if (isCppClassConstant(statement, tokens)) {
			return true;
		}

		// alternative initialization of the form foo = {}; is considered coverable
		if (statement.getChildren().isEmpty() && TokenStreamUtils.containsSequence(tokens, ETokenType.LBRACE, ETokenType.RBRACE)) {
			return false;
		}
		/*
		 * simple statements with children and an opening brace in their start tokens, e.g. "std::vector<int> vec =
		 * {1, 2, 3}", are considered non-coverable.
		 */
		if (statement.getChildren().isEmpty() || !"simple statement".equals(statement.getSubtype()) ||
				!TokenStreamUtils.contains(statement.ownStartTokens(), ETokenType.LBRACE)) {
			// null leaves the decision to the caller's general rules.
			return null;
		}
		return true;
	}

	private static boolean isCppClassConstant(ShallowEntity statement, List<IToken> tokens) {
		// STATIC and CONST may appear anywhere in the tokens, not only at the start.
		return statement.getType() == EShallowEntityType.ATTRIBUTE &&
				TokenStreamUtils.containsAll(tokens, ETokenType.STATIC, ETokenType.CONST);
	}

	private static boolean isJavaScriptNonCoverableDeclaration(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.META) {
			// Annotations are covered only for commonjs 'require' statements.
			return !"commonjs require".equals(entity.getSubtype());
		}
		// Other JavaScript declarations are excluded only when they are childless interface
		// attributes.
		return isJavaScriptEmptyInterfaceAttribute(entity);
	}

	/** Whether the given entity is a JavaScript interface attribute without any children. */
	private static boolean isJavaScriptEmptyInterfaceAttribute(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getChildren().isEmpty() &&
				hasParentOfSubtype(entity, "interface");
	}

	/** Whether the given entity is a JavaScript enum. */
	private static boolean isJavaScriptEnum(ELanguage language, ShallowEntity entity) {
		return language == ELanguage.JAVASCRIPT &&
				entity.getType() == EShallowEntityType.TYPE &&
				"enum".equals(entity.getSubtype());
	}

	private static boolean isPrimitiveJavaConstant(List<IToken> tokens) {
		// The shortest accepted form is six tokens, e.g. "static final A = 1 ;". In "static final
		// int MAX = 10;" EQ is third from the end and 10 second from the end. The last token's
		// type is never checked.
		if (tokens.size() < 6) {
			return false;
		}
		if (tokens.get(tokens.size() - 3).getType() != ETokenType.EQ) {
			return false;
		}
		ETokenType valueToken = tokens.get(tokens.size() - 2).getType();
		// assume that statements ending with [= literal-or-identifier;]
		// are constant declarations that are not present in coverage info
		// to check if they really are primitive one needs symbol information
		boolean isLiteralAssignment = valueToken.isLiteral() || valueToken == ETokenType.IDENTIFIER;
		if (isLiteralAssignment) {
			return TokenStreamUtils.containsAll(tokens, ETokenType.STATIC, ETokenType.FINAL);
		}
		return false;
	}

	/**
	 * Whether the statement is a Kotlin top-level constant. This can be identified by the fact that a const token
	 * exists, but no parent exist.
	 */
	private static boolean isTopLevelKotlinConstant(ShallowEntity statement, List<IToken> tokens) {
		return statement.getParent() == null && TokenStreamUtils.contains(tokens, ETokenType.CONST);
	}

	/**
	 * Whether {@link EShallowEntityType#ATTRIBUTE} represents a Go constant or variable at package level.
	 */
	private static boolean isTopLevelGoVariable(ShallowEntity entity) {
		return entity.getParent() == null && isGoVariable(entity);
	}

	/**
	 * Whether {@link EShallowEntityType#ATTRIBUTE} represents a Go constant or variable that has a parent.
	 */
	private static boolean isNonTopLevelGoVariable(ShallowEntity entity) {
		return entity.getParent() != null && isGoVariable(entity);
	}

	/**
	 * Go constants and variables are ATTRIBUTE entities with subtype "constant" or "variable".
	 */
	private static boolean isGoVariable(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE
				&& ("constant".equals(entity.getSubtype()) || "variable".equals(entity.getSubtype()));
	}

	/**
	 * Whether this statement is an ABAP variable declaration statement. These statements can not be covered
	 * separately from the enclosing program unit.
	 */
	private static boolean isNonCoverableAbapStatement(ShallowEntity statement) {
		String subtype = statement.getSubtype();
		return AbapTypeInfoExtractor.VARIABLE_DECLARATION_SUBTYPES.contains(subtype);
	}

	/**
	 * Whether the statement is a when expression within a case statement
	 */
	private static boolean isWhenWithinCase(ShallowEntity element) {
		return "when".equalsIgnoreCase(element.getSubtype()) && hasParentOfSubtype(element, "case");
	}

	/**
	 * Instances are never created; all members are static.
	 */
	private CoverableStatementUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
