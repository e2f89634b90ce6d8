/*
 * Tells the Swift-like base extractor which Swift type entities are class declarations.
 */
package org.solmerio.engine.index.dependencies.swift;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Swift extractor.
 */
public class SwiftTypeExtractor extends SwiftLikeTypeExtractorBase {

	@Override
	protected boolean isDeclarationOfInterfaceOrClass(ShallowEntity entity) {
		// Any subtype other than exactly "class" yields no type.
		return entity.getSubtype().equals("class");
	}

}
