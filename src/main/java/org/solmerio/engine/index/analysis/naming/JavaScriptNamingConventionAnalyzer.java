/*
 * Extends the generic naming check for JavaScript with React functional components. Local variable
 * statements are split into name tokens, and each token is checked against the functional
 * component, constant, global or local pattern, in that order of precedence. Methods get the
 * inherited check and, when they qualify as components, an extra component name check.
 * isIgnoredMethodType also reports components and object literal attribute functions. A component
 * needs an upper-case name, a listed declaration subtype, a JSX or TSX origin and at least one
 * indicating token.
 */
package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This analyzer checks the naming convention for JavaScript programs.
 */
public class JavaScriptNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/**
	 * Subtypes an entity must have to count as a functional component declaration.
	 */
	private static final Set<String> FUNCTIONAL_COMPONENT_DECLARATION_SUBTYPE_NAMES = Set.of("local variable",
			"named function", "assigned function", "assigned lambda", "attribute function");

	/** Constructor that sets the language to JavaScript */
	public JavaScriptNamingConventionAnalyzer() {
		super(ELanguage.JAVASCRIPT);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkStatement(TokenElementInfo element, ShallowEntity entity) {
		if (entity.getSubtype().equals("local variable")) {
			// A declaration such as let A = 1, b = 2 yields one token per name, and each name is
			// judged on its own.
			List<IToken> nameTokens = ShallowParsingUtils.extractVariableNameTokens(entity.includedTokens());
			for (IToken token : nameTokens) {
				if (isFunctionalComponent(entity, token.getText())) {
					checkTokenName(element, token, ENamingConventionTokenClass.FUNCTIONAL_COMPONENTS,
							functionalComponentPattern);
				} else if (isGlobal(entity) && isConstant(entity)) {
					checkTokenName(element, token, ENamingConventionTokenClass.CONSTANTS, constantPattern);
				} else if (isGlobal(entity)) {
					checkTokenName(element, token, ENamingConventionTokenClass.GLOBAL_VARIABLES,
							globalVariablePattern);
				} else {
					checkTokenName(element, token, ENamingConventionTokenClass.LOCAL_VARIABLES, localVariablePattern);
				}
			}
		} else {
			super.checkStatement(element, entity);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void checkMethod(TokenElementInfo element, ShallowEntity entity) {
		super.checkMethod(element, entity);
		if (isFunctionalComponent(entity, entity.getName())) {
			checkEntityName(element, entity,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.FUNCTIONAL_COMPONENTS),
					functionalComponentPattern);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isIgnoredMethodType(ShallowEntity entity) {
		return super.isIgnoredMethodType(entity)
				|| isFunctionalComponent(entity, entity.getName())
				// skip functions that are attributes of a JavaScript object literal
				|| isDefinedInJavaScriptObjectLiteral(entity);
	}

	private static boolean isDefinedInJavaScriptObjectLiteral(ShallowEntity entity) {
		// An attribute function without a parent is not treated as an object literal member.
		return "attribute function".equals(entity.getSubtype()) && entity.getParent() != null &&
				// Attributes that belong to a type should be checked.
				entity.getParent().getType() != EShallowEntityType.TYPE;
	}

	private static boolean isFunctionalComponent(ShallowEntity entity, String name) {
		// The cheap checks run first, and the scan over the entity's tokens runs last. For
		// example, a local variable named Button in App.jsx whose tokens include useState
		// qualifies.
		return !StringUtils.isEmpty(name) && Character.isUpperCase(name.charAt(0))
				&& isInJsxFile(entity) && FUNCTIONAL_COMPONENT_DECLARATION_SUBTYPE_NAMES
						.contains(entity.getSubtype())
				&& entity.includedTokens().stream().anyMatch(JavaScriptNamingConventionAnalyzer::indicatesFunctionalComponent);
	}

	/**
	 * Returns whether the given entity is defined in a JSX or TSX file, judged by
	 * the origin identifier. An unknown origin counts as such a file.
	 */
	private static boolean isInJsxFile(ShallowEntity entity) {
		// An empty entity has no token to take an origin from, so it never counts.
		if (entity.isEmpty()) {
			return false;
		}
		String originId = CollectionUtils.getAny(entity.includedTokens()).getOriginId();
		// The extension test ignores case, so App.JSX also counts.
		return originId == null || originId.toLowerCase().endsWith(".jsx") || originId.toLowerCase().endsWith(".tsx");
	}

	private static boolean indicatesFunctionalComponent(IToken token) {
		// Any one of these is enough; for example, useState matches the hook pattern use[A-Z].*
		// while user does not.
		return token.getType() == ETokenType.JSX
				|| token.getText().equals("children")
				|| token.getText().matches("use[A-Z].*")
				|| token.getText().equals("JSX")
				|| REACT_COMPONENTS.contains(token.getText());
	}

	private static final Set<String> REACT_COMPONENTS = Set.of(
			"React",
			"ReactNode",
			"ReactText",
			"ReactChild",
			"ReactElement",
			"ReactFragment",
			"ReactPortal"
	);

}
