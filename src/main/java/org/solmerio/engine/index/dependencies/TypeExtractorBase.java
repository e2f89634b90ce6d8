package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Base of the type extractors; by default, no other paths need recomputation. */
public abstract class TypeExtractorBase implements ITypeExtractor {

	@Override
	public List<String> getPathsToRecompute(String uniformPath, TokenElementIndex tokenElementIndex)
			throws StorageException {
		return new ArrayList<>();
	}

	/** Returns a list of one type of the given name (empty if the name is empty). */
	protected static List<Type> toType(String typeName) {
		List<Type> types = new ArrayList<>();
		if (!StringUtils.isEmpty(typeName)) {
			types.add(new Type(typeName));
		}
		return types;
	}
}
