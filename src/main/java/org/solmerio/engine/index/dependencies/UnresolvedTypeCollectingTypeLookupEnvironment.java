package org.solmerio.engine.index.dependencies;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.dependencies.type.Type;

/**
 * A wrapper for an {@link ITypeLookupEnvironment} that collects all unresolved
 * types for further inspection.
 */
public class UnresolvedTypeCollectingTypeLookupEnvironment implements ITypeLookupEnvironment {

	private final ITypeLookupEnvironment delegateLookupEnvironment;
	/**
	 * A set, so a name that fails many lookups is stored once and no order is kept. isKnownType
	 * and lookupType feed the same set.
	 */
	private final Set<String> unresolvedTypes;

	/**
	 * Initializes this wrapper. All calls will be forwarded to the given
	 * environment. The name passed to any type check or lookup that returns
	 * false or null is added to {@link #unresolvedTypes} without further
	 * processing.
	 */
	public UnresolvedTypeCollectingTypeLookupEnvironment(ITypeLookupEnvironment delegateLookupEnvironment) {
		this.delegateLookupEnvironment = delegateLookupEnvironment;
		this.unresolvedTypes = new HashSet<>();
	}

	/**
	 * Delegates this call to the {@link #delegateLookupEnvironment}. If a call
	 * returns false, the <code>fullQualifiedName</code> will be added to
	 * {@link #unresolvedTypes}. Otherwise, it will be ignored.
	 */
	@Override
	public boolean isKnownType(String fullQualifiedName) {
		boolean knownType = delegateLookupEnvironment.isKnownType(fullQualifiedName);
		if (!knownType) {
			unresolvedTypes.add(fullQualifiedName);
		}
		return knownType;
	}

	/**
	 * Forwards call to {@link #delegateLookupEnvironment}.
	 */
	@Override
	public boolean hasTypeWithPrefix(String prefix) {
		// Prefix checks are never recorded, even when they return false.
		return delegateLookupEnvironment.hasTypeWithPrefix(prefix);
	}

	/**
	 * Forwards call to {@link #delegateLookupEnvironment}.
	 */
	@Override
	public Optional<String> getTypeWithSuffixOverlap(String suffix) {
		// An empty result is not recorded.
		return delegateLookupEnvironment.getTypeWithSuffixOverlap(suffix);
	}

	/** Forwards call to {@link #delegateLookupEnvironment}. */
	@Override
	public List<String> getAllTypesWithSuffix(String suffix) {
		return delegateLookupEnvironment.getAllTypesWithSuffix(suffix);
	}

	/** Adds the type to {@link #unresolvedTypes}. */
	@Override
	public void registerUnresolvedType(String typeName) {
		unresolvedTypes.add(typeName);
	}

	/** Clears {@link #unresolvedTypes}. */
	@Override
	public void clearUnresolvedTypes() {
		unresolvedTypes.clear();
	}

	/**
	 * Forwards call to {@link #delegateLookupEnvironment}. If a call returns
	 * null, the <code>fullQualifiedName</code> will be added to
	 * {@link #unresolvedTypes}. Otherwise, it will be ignored.
	 */
	@Override
	public Type lookupType(String fullQualifiedName) {
		Type type = delegateLookupEnvironment.lookupType(fullQualifiedName);
		if (type == null) {
			unresolvedTypes.add(fullQualifiedName);
		}
		return type;
	}

	/**
	 * Returns all unresolved types collected so far.
	 */
	@Override
	public Set<String> getUnresolvedTypes() {
		// This is the live set rather than a copy, so names from later lookups still appear in it,
		// and changes made by the caller affect what this wrapper keeps collecting.
		return unresolvedTypes;
	}
}
