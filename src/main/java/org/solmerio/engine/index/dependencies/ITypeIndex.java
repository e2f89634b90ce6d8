package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * A read-only type index. Contains information about types and their
 * locations in the underlying source files.
 */
public interface ITypeIndex {

	/** Returns a set of all type names as uniform type strings. */
	Set<String> getAllTypeNames() throws StorageException;

	/**
	 * Returns a lookup map to be used to look up files of types. Key of the map is the uniform type string, values are a
	 * list of uniform file paths of files containing that type.
	 */
	ListMap<String, String> getTypeFileLookupMap() throws StorageException;

	/**
	 * Returns a list of uniform file paths of files defining the given types. The {@link List} contains the files for
	 * the types in the order of {@code typeNames}. Different types can be defined in the same file.
	 */
	List<List<String>> getFilesForTypes(Collection<String> typeNames) throws StorageException;

	/** Returns all files in the index. */
	Collection<String> getAllFiles() throws StorageException;

	/**
	 * Returns all files whose uniform path starts with the given prefix.
	 */
	Collection<String> getFilesWithPathPrefix(String pathPrefix) throws StorageException;

	/**
	 * Returns a map from uniform paths to the {@link TypeInfo} objects associated with them.
	 * <p>
	 * Do not modify the result! Do not call this method inside loops! This returns a defensive copy!
	 */
	Map<String, ? extends TypeInfo> getUniformPathToTypesMap() throws StorageException;

	/**
	 * Returns the {@link TypeInfo} object for a type or null.
	 */
	TypeInfo getTypeInfo(String typeName) throws StorageException;
}
