package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The types defined in one file. */
@IndexValueClass
public class TypeInfo implements Serializable {

	private static final long serialVersionUID = 1;

	/** The types. */
	private final ArrayList<Type> types;

	/** Constructor. */
	public TypeInfo(List<Type> types) {
		this.types = new ArrayList<>(types);
	}

	/** Returns the types. */
	public UnmodifiableList<Type> getTypes() {
		return CollectionUtils.asUnmodifiable(types);
	}

	/** Returns the names of the types. */
	public List<String> getTypeNames() {
		return CollectionUtils.map(types, Type::getName);
	}

	/** Returns the type with the given name or null. */
	public @Nullable Type getType(String typeName) {
		for (Type type : types) {
			if (type.getName().equals(typeName)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getTypeNames().toString();
	}
}
