package org.solmerio.engine.index.dependencies.swift;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.ObjectiveCLanguageFeatureParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.Type;

/**
 * Base type extractor for Swift and {@link ObjectiveCTypeExtractor}.
 */
public abstract class SwiftLikeTypeExtractorBase extends ShallowEntityTypeExtractorBase {

	/**
	 * Checks whether class or interface is declared in {@link ShallowEntity}. Note that in Objective C and Swift we
	 * consider whatever they put in a "class" to be a class/interface/etc.
	 */
	protected abstract boolean isDeclarationOfInterfaceOrClass(ShallowEntity entity);

	/** {@inheritDoc} */
	@Override
	protected List<Type> extractTypes(List<ShallowEntity> entities) {
		List<Type> types = new ArrayList<>();

		// Type entities nested inside a listed type are not visited by the non-recursive listing.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(entities,
				EShallowEntityType.TYPE)) {
			if (isDeclarationOfInterfaceOrClass(entity)) {
				String className = entity.getName();
				// Swift entities also go through the Objective-C parser for the super class. At
				// most one super type is recorded.
				Optional<String> superClassName = ObjectiveCLanguageFeatureParser.getSuperClassName(entity);
				if (superClassName.isPresent()) {
					types.add(new Type(className, List.of(superClassName.get())));
				} else {
					// Without a super class, the super types stay null, not an empty list.
					types.add(new Type(className));
				}
			}
		}
		return types;
	}

}
