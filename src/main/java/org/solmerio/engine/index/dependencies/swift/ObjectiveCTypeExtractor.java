/*
 * Tells the Swift-like base extractor which Objective C type entities are class declarations.
 */
package org.solmerio.engine.index.dependencies.swift;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Objective C extractor.
 */
public class ObjectiveCTypeExtractor extends SwiftLikeTypeExtractorBase {

	@Override
	protected boolean isDeclarationOfInterfaceOrClass(ShallowEntity entity) {
		// Only the exact subtype "@interface" qualifies.
		return entity.getSubtype().equals("@interface");
	}
}
