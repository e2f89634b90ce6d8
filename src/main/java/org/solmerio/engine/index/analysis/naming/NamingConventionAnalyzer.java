package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Checks the names of types, methods, parameters, attributes and variables of
 * elements against the naming conventions of their classes and reports each
 * violation as a finding.
 */
public class NamingConventionAnalyzer {

	/** The method subtypes whose names are not checked. */
	private static final Set<String> DEFAULT_EXCLUDED_METHOD_SUBTYPES = Set.of("constructor", "destructor",
			"static initializer");

	/** The language. */
	protected final ELanguage language;

	/** The pattern of type names. */
	protected final Pattern typePattern;

	/** The pattern of method names. */
	protected final Pattern methodPattern;

	/** The pattern of parameter names. */
	protected final Pattern methodParameterPattern;

	/** The pattern of attribute names. */
	protected final Pattern attributePattern;

	/** The pattern of constant names. */
	protected final Pattern constantPattern;

	/** The pattern of global variable names. */
	protected final Pattern globalVariablePattern;

	/** The pattern of local variable names. */
	protected final Pattern localVariablePattern;

	/** The pattern of functional component names. */
	protected final Pattern functionalComponentPattern;

	/** The findings by path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor with the default conventions of the language. */
	public NamingConventionAnalyzer(ELanguage language) {
		this.language = language;
		typePattern = defaultPattern(ENamingConventionTokenClass.TYPES);
		methodPattern = defaultPattern(ENamingConventionTokenClass.METHODS);
		methodParameterPattern = defaultPattern(ENamingConventionTokenClass.METHOD_PARAMETERS);
		attributePattern = defaultPattern(ENamingConventionTokenClass.ATTRIBUTES);
		constantPattern = defaultPattern(ENamingConventionTokenClass.CONSTANTS);
		globalVariablePattern = defaultPattern(ENamingConventionTokenClass.GLOBAL_VARIABLES);
		localVariablePattern = defaultPattern(ENamingConventionTokenClass.LOCAL_VARIABLES);
		functionalComponentPattern = defaultPattern(ENamingConventionTokenClass.FUNCTIONAL_COMPONENTS);
	}

	/** Returns the default pattern of the token class in the language. */
	private Pattern defaultPattern(ENamingConventionTokenClass tokenClass) {
		return NamingConventionGroup.create(language, tokenClass).getDefaultPattern();
	}

	/** Checks the entities of the elements. */
	public void analyze(List<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
			if (entities == null) {
				continue;
			}
			for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
				switch (entity.getType()) {
				case TYPE -> checkType(element, entity);
				case METHOD -> checkMethod(element, entity);
				case ATTRIBUTE -> checkAttribute(element, entity);
				case STATEMENT -> checkStatement(element, entity);
				default -> {
					// no names to check
				}
				}
			}
		}
	}

	/** Checks a type. */
	protected void checkType(TokenElementInfo element, ShallowEntity entity) {
		checkEntityName(element, entity, NamingConventionGroup.create(language, ENamingConventionTokenClass.TYPES),
				typePattern);
	}

	/** Checks a method and its parameters. */
	protected void checkMethod(TokenElementInfo element, ShallowEntity entity) {
		if (isIgnoredMethodType(entity)) {
			return;
		}
		checkEntityName(element, entity, NamingConventionGroup.create(language, ENamingConventionTokenClass.METHODS),
				methodPattern);
		for (IToken parameter : getParameterNameTokens(entity)) {
			checkTokenName(element, parameter, ENamingConventionTokenClass.METHOD_PARAMETERS, methodParameterPattern);
		}
	}

	/** Checks an attribute (or global variable). */
	protected void checkAttribute(TokenElementInfo element, ShallowEntity entity) {
		if (isConstant(entity)) {
			checkEntityName(element, entity,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.CONSTANTS), constantPattern);
		} else if (isGlobal(entity)) {
			checkEntityName(element, entity,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.GLOBAL_VARIABLES),
					globalVariablePattern);
		} else {
			checkEntityName(element, entity,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.ATTRIBUTES), attributePattern);
		}
	}

	/** Checks a statement: the names of local variables. */
	protected void checkStatement(TokenElementInfo element, ShallowEntity entity) {
		if (!"local variable".equals(entity.getSubtype())) {
			return;
		}
		if (isConstant(entity)) {
			checkEntityName(element, entity,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.CONSTANTS), constantPattern);
		} else {
			checkEntityName(element, entity,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.LOCAL_VARIABLES),
					localVariablePattern);
		}
	}

	/** Returns the method subtypes whose names are not checked. */
	protected Set<String> getExcludedMethodSubTypes() {
		return DEFAULT_EXCLUDED_METHOD_SUBTYPES;
	}

	/** Whether the method's name is not checked. */
	protected boolean isIgnoredMethodType(ShallowEntity entity) {
		return entity.getSubtype() == null || getExcludedMethodSubTypes().contains(entity.getSubtype());
	}

	/** Whether the entity declares a constant. */
	protected boolean isConstant(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		return tokens.stream().anyMatch(token -> token.getType() == ETokenType.CONST)
				|| (tokens.stream().anyMatch(token -> token.getType() == ETokenType.FINAL)
						&& tokens.stream().anyMatch(token -> token.getType() == ETokenType.STATIC));
	}

	/** Whether the entity is global (outside of any type or method). */
	protected boolean isGlobal(ShallowEntity entity) {
		return entity.getParent() == null;
	}

	/** Returns the name tokens of the parameters of a method. */
	protected List<IToken> getParameterNameTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		List<IToken> names = new ArrayList<>();
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					addParameterName(tokens, i, names);
					break;
				}
			} else if (type == ETokenType.COMMA && depth == 1) {
				addParameterName(tokens, i, names);
			}
		}
		return names;
	}

	/** Adds the identifier before the given delimiter if it follows a type. */
	private static void addParameterName(List<IToken> tokens, int delimiter, List<IToken> names) {
		if (delimiter >= 2 && tokens.get(delimiter - 1).getType() == ETokenType.IDENTIFIER
				&& tokens.get(delimiter - 2).getType() != ETokenType.LPAREN
				&& tokens.get(delimiter - 2).getType() != ETokenType.COMMA) {
			names.add(tokens.get(delimiter - 1));
		}
	}

	/** Checks the name of a token. */
	protected void checkTokenName(TokenElementInfo element, IToken token, ENamingConventionTokenClass tokenClass,
			Pattern pattern) {
		if (!pattern.matcher(token.getText()).matches()) {
			String path = element.getUniformPath();
			addFinding(path, NamingConventionGroup.create(language, tokenClass), token.getText(), pattern,
					new TextRegionLocation(path, token.getOffset(), token.getEndOffset() + 1,
							token.getLineNumber() + 1, token.getLineNumber() + 1));
		}
	}

	/** Checks the name of an entity. */
	protected void checkEntityName(TokenElementInfo element, ShallowEntity entity, NamingConventionGroup group,
			Pattern pattern) {
		checkEntityWithGivenName(element, entity, entity.getName(), group, pattern);
	}

	/** Checks the given name of an entity (no check without name). */
	protected void checkEntityWithGivenName(TokenElementInfo element, ShallowEntity entity, String name,
			NamingConventionGroup group, Pattern pattern) {
		if (name == null || name.isEmpty() || pattern.matcher(name).matches()) {
			return;
		}
		String path = element.getUniformPath();
		addFinding(path, group, name, pattern, new TextRegionLocation(path, entity.getStartOffset(),
				entity.getStartOffset() + 1, entity.getStartLine(), entity.getStartLine()));
	}

	/** Adds a violation finding. */
	private void addFinding(String path, NamingConventionGroup group, String name, Pattern pattern,
			TextRegionLocation location) {
		findings.add(path, new IndexFinding(group.getFindingGroup(), NamingConventionGroup.FINDING_CATEGORY,
				"Name '" + name + "' does not match the naming convention '" + pattern.pattern() + "'", location));
	}

	/** Returns the findings by path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}
}
