package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This analyzer checks the naming convention for C++ programs.
 */
public class CppNamingConventionAnalyzer extends CppAndCNamingConventionAnalyzerBase {

	/** Constructor */
	public CppNamingConventionAnalyzer() {
		super(ELanguage.CPP);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkType(TokenElementInfo element, ShallowEntity entity) {
		boolean anonymousType = "<anonymous>".equals(entity.getName());
		// The lookup is skipped for anonymous types because they are ignored anyway.
		boolean knownTemplateSpecialization = !anonymousType && isKnownTemplateSpecialization(entity);

		if (anonymousType || knownTemplateSpecialization) {
			return;
		}
		// Call super-method if the type is not anonymous nor a known template specialization
		super.checkType(element, entity);
	}

	/**
	 * True only when the type is preceded by nothing or by a "template" META entity, and its name
	 * is listed for its full namespace.
	 */
	private static boolean isKnownTemplateSpecialization(ShallowEntity typeEntity) {
		// A preceding entity, if any, must be a template tag
		ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(typeEntity);
		// Any other preceding entity rules out a specialization. With no preceding entity, the
		// namespace lookup alone decides.
		if (previousEntity != null && (previousEntity.getType() != EShallowEntityType.META
				|| !previousEntity.getSubtype().equals("template"))) {
			return false;
		}

		// Get the complete namespace by combining the namespaces from the parent entities
		// and from the type entity itself.
		String namespace = extractNamespaceFromTypeEntity(typeEntity);

		// Check if the namespace contains allowed specializations and if the
		// type entity matches one of them
		Set<String> allowedSpecializations = CppCheckUtils.ALLOWED_SPECIALIZATIONS_BY_NAMESPACE
				.getOrDefault(namespace, CollectionUtils.emptySet());
		return allowedSpecializations.contains(typeEntity.getName());
	}

	/**
	 * Joins the enclosing and the own qualifiers. For example, parent "std" and own "A::B" give
	 * "std::A::B". An empty side is dropped so no stray "::" appears.
	 */
	private static String extractNamespaceFromTypeEntity(ShallowEntity typeEntity) {
		String parentNamespace = findNamespacesInParentEntities(typeEntity);
		String entityNamespace = findNamespacesInEntity(typeEntity);

		if (parentNamespace.isEmpty()) {
			return entityNamespace;
		}
		if (entityNamespace.isEmpty()) {
			return parentNamespace;
		}
		return parentNamespace + "::" + entityNamespace;
	}

	private static String findNamespacesInParentEntities(ShallowEntity entity) {
		List<String> namespaces = new ArrayList<>();

		ShallowEntity currentEntity = entity.getParent();

		// Stops at the first ancestor that is not a namespace, so namespaces outside an enclosing
		// class or function are not collected.
		while (currentEntity != null && currentEntity.getSubtype().equals("namespace")) {
			// Put the namespace in front of the list to correctly keep the order of
			// multiple nested namespaces (for example "A::B::C")
			namespaces.add(0, currentEntity.getName());
			currentEntity = currentEntity.getParent();
		}

		return StringUtils.concat(namespaces, "::");
	}

	private static String findNamespacesInEntity(ShallowEntity entity) {
		List<String> namespaces = new ArrayList<>();

		List<IToken> entityTokens = entity.ownStartTokens();
		// Position of the entities own name inside the array of their tokens
		int entityNamePosition = TokenStreamUtils.lastTokenMatchingIndexPredicate(
				entityTokens,
				0,
				((index, tokens) -> tokens.get(index).getText().equals(entity.getName())));

		// Start at the token before the name
		// This should be the scope token '::' for a nested entity
		// For a non-nested entity, the loop ends immediately
		int currentIndex = entityNamePosition - 1;

		// Walks back over '::' and identifier pairs. For the tokens "A :: B :: Name" this yields
		// "A::B". A '::' at index 0 has no identifier before it and ends the loop. If the name is
		// not among the tokens, the index is negative and nothing is found.
		while (currentIndex >= 0 && entityTokens.get(currentIndex).getType() == ETokenType.SCOPE
				&& (currentIndex - 1 >= 0)) {
			currentIndex--;
			if (entityTokens.get(currentIndex).getType() == ETokenType.IDENTIFIER) {
				// Put the namespace in front of the list to correctly keep the order of
				// multiple nested namespaces (for example "A::B::C")
				namespaces.add(0, entityTokens.get(currentIndex).getText());
			} else {
				// A scope token should be preceded by an identifier, otherwise we
				// break the loop
				break;
			}
			currentIndex--;
		}

		return StringUtils.concat(namespaces, "::");
	}

}
