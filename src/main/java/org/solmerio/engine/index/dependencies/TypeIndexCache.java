/*
 * Answers the same queries as TypeIndex from memory: the first query loads the whole
 * path-to-TypeInfo map, and the type-to-files map is derived from it once, on demand. Nothing
 * refreshes either map, so writes to the TypeIndex after that first load are not seen by this
 * instance.
 */
package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Answers the {@link ITypeIndex} queries from the contents of a
 * {@link TypeIndex} loaded once, on first use.
 */
public class TypeIndexCache implements ITypeIndex {

	/** The underlying index. */
	private final TypeIndex typeIndex;

	/** The types by file, loaded lazily. */
	private Map<String, TypeInfo> uniformPathToTypes;

	/** The files by type name, computed lazily. */
	private ListMap<String, String> typeToFiles;

	/** Constructor. */
	public TypeIndexCache(TypeIndex typeIndex) {
		this.typeIndex = typeIndex;
	}

	@Override
	public Map<String, TypeInfo> getUniformPathToTypesMap() throws StorageException {
		if (uniformPathToTypes == null) {
			// Later calls return this same map object, so every caller shares it.
			uniformPathToTypes = typeIndex.getUniformPathToTypesMap();
		}
		return uniformPathToTypes;
	}

	@Override
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		// The null check builds the map at most once; afterwards every query reuses it.
		if (typeToFiles == null) {
			typeToFiles = new ListMap<>();
			for (Map.Entry<String, TypeInfo> entry : getUniformPathToTypesMap().entrySet()) {
				for (String typeName : entry.getValue().getTypeNames()) {
					typeToFiles.add(typeName, entry.getKey());
				}
			}
		}
		return typeToFiles;
	}

	@Override
	public Set<String> getAllTypeNames() throws StorageException {
		// A copy, so callers cannot change the cached keys.
		return new HashSet<>(getTypeFileLookupMap().getKeys());
	}

	@Override
	public List<List<String>> getFilesForTypes(Collection<String> typeNames) throws StorageException {
		List<List<String>> result = new ArrayList<>(typeNames.size());
		for (String typeName : typeNames) {
			result.add(new ArrayList<>(getTypeFileLookupMap().getCollectionOrEmpty(typeName)));
		}
		return result;
	}

	@Override
	public Collection<String> getAllFiles() throws StorageException {
		return new ArrayList<>(getUniformPathToTypesMap().keySet());
	}

	@Override
	public Collection<String> getFilesWithPathPrefix(String pathPrefix) throws StorageException {
		// Scans the cached keys with the same plain string prefix match as TypeIndex.
		return getUniformPathToTypesMap().keySet().stream().filter(path -> path.startsWith(pathPrefix)).toList();
	}

	@Override
	public @Nullable TypeInfo getTypeInfo(String typeName) throws StorageException {
		// If several files declare the name, the TypeInfo of the first file listed for it is
		// returned.
		List<String> files = getTypeFileLookupMap().getCollectionOrEmpty(typeName);
		if (files.isEmpty()) {
			return null;
		}
		return getUniformPathToTypesMap().get(files.get(0));
	}
}
