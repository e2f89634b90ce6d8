package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Selects shallow entities by an expression such as
 * <code>public &amp; (type | method) &amp; !subtype(constructor)</code>.
 * Operators are <code>&amp;</code>, <code>|</code>, <code>!</code> and
 * parentheses; the atoms are the entity kinds (type, method, attribute,
 * property, declaration), the visibilities (public, protected, private,
 * default, export), override, simpleGetter, simpleSetter and the functions
 * subtype(x), annotated(x) and language(x).
 */
public class EntitySelector {

	/** The tokens of an expression. */
	private static final Pattern EXPRESSION_TOKEN = Pattern.compile("\\s*([&|!()]|[\\w.]+)");

	/** Modifiers that make an entity visible outside its type. */
	private static final Set<ETokenType> VISIBILITIES = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE);

	/** The parsed expression over entity and language. */
	private final BiPredicate<ShallowEntity, ELanguage> predicate;

	/** The expression tokens while parsing. */
	private final List<String> tokens;

	/** The position in {@link #tokens} while parsing. */
	private int position = 0;

	/**
	 * Constructor.
	 *
	 * @throws SolmeRioException
	 *             if the expression is invalid
	 */
	public EntitySelector(String expression) throws SolmeRioException {
		Matcher matcher = EXPRESSION_TOKEN.matcher(expression);
		List<String> parsedTokens = new ArrayList<>();
		int end = 0;
		while (matcher.find() && matcher.start() == end) {
			parsedTokens.add(matcher.group(1));
			end = matcher.end();
		}
		if (!expression.substring(end).isBlank()) {
			throw new SolmeRioException("Invalid selector expression at '" + expression.substring(end) + "'");
		}
		tokens = parsedTokens;
		predicate = parseOr();
		if (position < tokens.size()) {
			throw new SolmeRioException("Unexpected '" + tokens.get(position) + "' in selector " + expression);
		}
	}

	/** Whether the entity of an element in the given language is selected. */
	public boolean isSelected(ShallowEntity entity, ELanguage language) {
		return predicate.test(entity, language);
	}

	private BiPredicate<ShallowEntity, ELanguage> parseOr() throws SolmeRioException {
		BiPredicate<ShallowEntity, ELanguage> result = parseAnd();
		while (accept("|")) {
			result = result.or(parseAnd());
		}
		return result;
	}

	private BiPredicate<ShallowEntity, ELanguage> parseAnd() throws SolmeRioException {
		BiPredicate<ShallowEntity, ELanguage> result = parseUnary();
		while (accept("&")) {
			result = result.and(parseUnary());
		}
		return result;
	}

	private BiPredicate<ShallowEntity, ELanguage> parseUnary() throws SolmeRioException {
		if (accept("!")) {
			return parseUnary().negate();
		}
		if (accept("(")) {
			BiPredicate<ShallowEntity, ELanguage> inner = parseOr();
			expect(")");
			return inner;
		}
		if (position >= tokens.size()) {
			throw new SolmeRioException("Selector expression ends unexpectedly");
		}
		String name = tokens.get(position++).toLowerCase(Locale.ROOT);
		if (accept("(")) {
			if (position >= tokens.size()) {
				throw new SolmeRioException("Missing argument of " + name);
			}
			String argument = tokens.get(position++);
			expect(")");
			return createFunction(name, argument);
		}
		return createAtom(name);
	}

	/** Creates the predicate of a function atom. */
	private static BiPredicate<ShallowEntity, ELanguage> createFunction(String name, String argument)
			throws SolmeRioException {
		return switch (name) {
		case "subtype" -> (entity, language) -> argument.equalsIgnoreCase(entity.getSubtype());
		case "annotated" -> (entity, language) -> hasAnnotation(entity, argument);
		case "language" -> (entity, language) -> language.name().equalsIgnoreCase(argument);
		default -> throw new SolmeRioException("Unknown selector function " + name);
		};
	}

	/** Creates the predicate of a plain atom. */
	private static BiPredicate<ShallowEntity, ELanguage> createAtom(String name) throws SolmeRioException {
		return switch (name) {
		case "type" -> (entity, language) -> entity.getType() == EShallowEntityType.TYPE;
		case "method" -> (entity, language) -> entity.getType() == EShallowEntityType.METHOD;
		case "attribute" -> (entity, language) -> entity.getType() == EShallowEntityType.ATTRIBUTE;
		case "property" -> (entity, language) -> entity.getType() == EShallowEntityType.ATTRIBUTE
				&& "property".equals(entity.getSubtype());
		case "declaration" -> (entity, language) -> entity.getSubtype() != null
				&& entity.getSubtype().endsWith("declaration");
		case "public" -> (entity, language) -> hasModifier(entity, ETokenType.PUBLIC);
		case "protected" -> (entity, language) -> hasModifier(entity, ETokenType.PROTECTED);
		case "private" -> (entity, language) -> hasModifier(entity, ETokenType.PRIVATE);
		case "default" -> (entity, language) -> hasModifier(entity, ETokenType.DEFAULT)
				|| getHeader(entity).stream().noneMatch(token -> VISIBILITIES.contains(token.getType()));
		case "export" -> (entity, language) -> hasModifier(entity, ETokenType.EXPORT);
		case "override" -> (entity, language) -> hasAnnotation(entity, "Override")
				|| getHeader(entity).stream().anyMatch(token -> token.getText().equals("override"));
		case "simplegetter" -> (entity, language) -> isSimpleAccessor(entity, "get", ETokenType.RETURN);
		case "simplesetter" -> (entity, language) -> isSimpleAccessor(entity, "set", ETokenType.EQ);
		default -> throw new SolmeRioException("Unknown selector " + name);
		};
	}

	/** Returns the tokens of the entity before its body, parameters or initializer. */
	private static List<IToken> getHeader(ShallowEntity entity) {
		List<IToken> ownTokens = entity.ownStartTokens();
		for (int i = 0; i < ownTokens.size(); i++) {
			ETokenType type = ownTokens.get(i).getType();
			if (type == ETokenType.LPAREN && i > 0 && ownTokens.get(i - 1).getType() == ETokenType.ANNOTATION) {
				int depth = 1;
				while (depth > 0 && ++i < ownTokens.size()) {
					ETokenType inner = ownTokens.get(i).getType();
					if (inner == ETokenType.LPAREN) {
						depth++;
					} else if (inner == ETokenType.RPAREN) {
						depth--;
					}
				}
				continue;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACE || type == ETokenType.EQ) {
				return ownTokens.subList(0, i);
			}
		}
		return ownTokens;
	}

	/** Whether the entity's header holds the modifier. */
	private static boolean hasModifier(ShallowEntity entity, ETokenType modifier) {
		return getHeader(entity).stream().anyMatch(token -> token.getType() == modifier);
	}

	/** Whether the entity is annotated with the given annotation. */
	private static boolean hasAnnotation(ShallowEntity entity, String annotation) {
		return getHeader(entity).stream().anyMatch(
				token -> token.getType() == ETokenType.ANNOTATION && token.getText().substring(1).equals(annotation));
	}

	/**
	 * Whether the entity is a method whose name starts with the prefix and whose
	 * body is one statement holding the given token type.
	 */
	private static boolean isSimpleAccessor(ShallowEntity entity, String prefix, ETokenType tokenType) {
		if (entity.getType() != EShallowEntityType.METHOD || entity.getName() == null
				|| !entity.getName().startsWith(prefix) || entity.getChildren().size() != 1) {
			return false;
		}
		ShallowEntity statement = entity.getChildren().get(0);
		return statement.getType() == EShallowEntityType.STATEMENT && !statement.hasChildren()
				&& statement.includedTokens().stream().anyMatch(token -> token.getType() == tokenType);
	}

	/** Consumes the token if it is next. */
	private boolean accept(String token) {
		if (position < tokens.size() && tokens.get(position).equals(token)) {
			position++;
			return true;
		}
		return false;
	}

	/** Consumes the token, which must be next. */
	private void expect(String token) throws SolmeRioException {
		if (!accept(token)) {
			throw new SolmeRioException("Expected '" + token + "' in selector expression");
		}
	}
}
