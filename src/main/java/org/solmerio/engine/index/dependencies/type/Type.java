package org.solmerio.engine.index.dependencies.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents known types of a project/library. Types are declarations of classes, attributes, or methods. Each known
 * type is composed of a name, a list of attributes, a list of super types and a list of methods. These are all optional
 * and may be null if the language does not support types.
 * 
 * If there are multiple declarations of a type, they can be merged to a single type representation.
 */
@IndexValueClass
public class Type implements Serializable {

	/** {@link Serializable} version. */
	private static final long serialVersionUID = 1;

	/** Name of the type. */
	private final String name;

	/** Attributes of the type. May be null for languages without attributes. */
	private final List<AttributeDefinition> attributes;

	/** List of super types. May be null for languages without super types. */
	private final List<String> superTypes;

	/** List of methods in the type. May be null if not supported. */
	private final List<MethodSignature> methods;

	/**
	 * Constructor for type without attributes/super types/methods.
	 * 
	 * @param name
	 *            the type name
	 */
	public Type(String name) {
		// Super types stay null, meaning "not supported", rather than empty.
		this(name, null);
	}

	/**
	 * Constructor for type without attributes/methods.
	 * 
	 * @param name
	 *            the type name
	 * @param superTypes
	 *            list of super types, may be null.
	 */
	public Type(String name, List<String> superTypes) {
		this(name, null, superTypes, null);
	}

	/**
	 * Creates a new {@link Type} with all properties set.
	 * 
	 * @param name
	 *            the type name
	 * @param attributes
	 *            list of attributes, may be <code>null</code>
	 * @param superTypes
	 *            list of super types, may be <code>null</code>
	 * @param methods
	 *            contained methods, may be <code>null</code>
	 */
	public Type(String name, List<AttributeDefinition> attributes, List<String> superTypes,
			List<MethodSignature> methods) {
		this.name = name;
		// Each list is copied, so later changes by the caller do not affect this type. Null is
		// kept as null to mark "not supported".
		this.attributes = Optional.ofNullable(attributes).map(ArrayList::new).orElse(null);
		this.superTypes = Optional.ofNullable(superTypes).map(ArrayList::new).orElse(null);
		this.methods = Optional.ofNullable(methods).map(ArrayList::new).orElse(null);
	}

	/** Returns the name of the type. */
	public String getName() {
		return name;
	}

	/** Returns the list of attributes (if supported), otherwise <code>null</code>. */
	public List<AttributeDefinition> getAttributes() {
		if (attributes == null) {
			return null;
		}

		// This wraps the internal list, so callers cannot change the type through the getter.
		return CollectionUtils.asUnmodifiable(attributes);
	}

	/** Returns the list of super types (if supported), otherwise <code>null</code>. */
	public List<String> getSuperTypes() {
		if (superTypes == null) {
			return null;
		}

		return CollectionUtils.asUnmodifiable(superTypes);
	}

	/** Returns the list of methods (if supported), otherwise <code>null</code>. */
	public List<MethodSignature> getMethods() {
		if (methods == null) {
			return null;
		}

		return CollectionUtils.asUnmodifiable(methods);
	}

	/**
	 * Creates a new type combining the properties of {@code this} and {@code type}. The name of the types must match.
	 * 
	 * @param type
	 *            the type to union
	 * @param caseInsensitive
	 *            if true, case of name doesn't matter
	 */
	public Type merge(Type type, boolean caseInsensitive) {
		boolean nameMatches;
		if (caseInsensitive) {
			nameMatches = this.name.equalsIgnoreCase(type.getName());
		} else {
			nameMatches = this.name.equals(type.getName());
		}
		// The merged type keeps this type's name. In a case-insensitive merge of "Foo" with "FOO",
		// the result is named "Foo".
		CCSMAssert.isTrue(nameMatches,
				"Names of types do not match: " + this.name + " vs. " + type.getName());

		// Merged lists are never null, so the "not supported" marker is lost after a merge.
		// Duplicates collapse by element equality, and the original order is not kept.
		List<AttributeDefinition> mergedAttributes = new ArrayList<>(CollectionUtils.unionSet(this.attributes,
				type.getAttributes()));
		List<String> mergedSuperTypes = new ArrayList<>(CollectionUtils.unionSet(this.superTypes,
				type.getSuperTypes()));
		List<MethodSignature> mergedMethods = new ArrayList<>(CollectionUtils.unionSet(this.methods,
				type.getMethods()));

		return new Type(this.name, mergedAttributes, mergedSuperTypes, mergedMethods);
	}

	/**
	 * Returns the {@link AttributeDefinition} of the type with the given name. If no attribute is found with the given
	 * name in this type, it returns an empty Optional.
	 */
	public Optional<AttributeDefinition> getAttributeByName(String name) {
		if (attributes == null) {
			return Optional.empty();
		}

		// Names are compared case-sensitively, and the first attribute with that name is returned.
		for (AttributeDefinition attribute : attributes) {
			if (attribute.name.equals(name)) {
				return Optional.of(attribute);
			}
		}

		return Optional.empty();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null) {
			return false;
		}

		if (getClass() != other.getClass()) {
			return false;
		}

		Type that = (Type) other;
		// A null list and an empty list differ, so an unmerged type and its merged form may not be
		// equal.
		return Objects.equals(name, that.name) && Objects.equals(attributes, that.attributes)
				&& Objects.equals(superTypes, that.superTypes) && Objects.equals(methods, that.methods);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, attributes, superTypes, methods);
	}

	@Override
	public String toString() {
		// Only the name is printed. Two unequal types can have the same text.
		return name;
	}

}
