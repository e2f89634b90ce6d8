package org.solmerio.engine.index.dependencies;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.dependencies.type.Type;

/**
 * An {@link ITypeLookupEnvironment} provides access to the type environment that
 * is necessary to analyze the dependencies an a specific file.
 * 
 * <p>It just is an interface to separate the lookup
 * from the internal structure of the {@link TypeLookupEnvironment} class.
 */
public interface ITypeLookupEnvironment {

	/** Checks if the given type is known. */
	boolean isKnownType(String typeName);

	/**
	 * Checks if the type environment contains some type sharing the given prefix.
	 * 
	 * @param prefix
	 *            Prefix to look up. Is expected to be in uniform type format.
	 */
	boolean hasTypeWithPrefix(String prefix);

	/**
	 * Checks if there is some known type that overlaps with the given type name.
	 * <p>
	 * Overlapping means that the suffix of one name can be used as prefix to the second name. It is expected that the
	 * parts of the names are separated by dots (e.g. in case of Java this does not check for overlapping generic Type
	 * parameters, which is intended).
	 * <p>
	 * E.g. A.B overlaps B.C.
	 * <p>
	 * If multiple known types overlap with the given name, it in an under-specified which one will be returned.
	 * 
	 * @param typeName
	 *            Name to search for. Is expected to be in uniform type format and must not contain the whitespace or bad
	 *            format.
	 * @return Full name of a known type that overlaps with the given name.
	 */
	Optional<String> getTypeWithSuffixOverlap(String typeName);

	/** Returns all known types with a common suffix (in uniform type format). */
	List<String> getAllTypesWithSuffix(String suffix);

	/**
	 * Returns the type for the given type name. Returns null if the type is not known or not uniquely determined.
	 */
	Type lookupType(String typeName);

	/** Register an unresolved (unknown) type. */
	void registerUnresolvedType(String typeName);

	/** Returns the set of unresolved types. */
	Set<String> getUnresolvedTypes();

	/** Clears all found unresolved type. */
	void clearUnresolvedTypes();

}
