/*
 * Stores, for each file's uniform path, the TypeInfo with the types that file declares, and
 * answers name-based queries by reading every stored entry again on each call. Nothing is cached
 * between calls; TypeIndexCache keeps such results in memory instead. Only the per-file lookup at
 * the end reads just the requested keys.
 */
package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/** Index of the types defined in each file (uniform path to {@link TypeInfo}). */
@Index(name = TypeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = TypeInfo.class)
public class TypeIndex extends SerializationBasedValueIndex<TypeInfo> implements IProjectIndex, ITypeIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "types";

	/** Constructor. */
	public TypeIndex(IStore store) {
		super(store);
	}

	@Override
	public Set<String> getAllTypeNames() throws StorageException {
		Set<String> names = new HashSet<>();
		// The set union collapses a name declared in several files into one element.
		for (Pair<String, TypeInfo> entry : getAllEntries()) {
			names.addAll(entry.getSecond().getTypeNames());
		}
		return names;
	}

	@Override
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		ListMap<String, String> typeToFiles = new ListMap<>();
		for (Pair<String, TypeInfo> entry : getAllEntries()) {
			for (String typeName : entry.getSecond().getTypeNames()) {
				// A type declared in two files maps to both paths, in the order getAllEntries
				// yields them.
				typeToFiles.add(typeName, entry.getFirst());
			}
		}
		return typeToFiles;
	}

	@Override
	public List<List<String>> getFilesForTypes(Collection<String> typeNames) throws StorageException {
		// The full map is built once per call, so asking for many names costs a single scan.
		ListMap<String, String> typeToFiles = getTypeFileLookupMap();
		List<List<String>> result = new ArrayList<>(typeNames.size());
		for (String typeName : typeNames) {
			// Results follow the iteration order of typeNames; an unknown name gets an empty list,
			// and each list is a fresh copy that callers may change.
			result.add(new ArrayList<>(typeToFiles.getCollectionOrEmpty(typeName)));
		}
		return result;
	}

	@Override
	public Collection<String> getAllFiles() throws StorageException {
		// Every file with a stored entry counts, even one whose TypeInfo lists no types.
		return getAllKeys();
	}

	@Override
	public Collection<String> getFilesWithPathPrefix(String pathPrefix) throws StorageException {
		// The prefix is a plain string match, so "src/a" also matches "src/ab/X.java".
		return getEntriesStartingWith(pathPrefix).getFirstList();
	}

	@Override
	public Map<String, TypeInfo> getUniformPathToTypesMap() throws StorageException {
		return getAllEntries().toMap();
	}

	@Override
	public @Nullable TypeInfo getTypeInfo(String typeName) throws StorageException {
		// The first entry whose TypeInfo declares the name wins, and the whole file's TypeInfo is
		// returned rather than the single Type.
		for (Pair<String, TypeInfo> entry : getAllEntries()) {
			if (entry.getSecond().getType(typeName) != null) {
				return entry.getSecond();
			}
		}
		return null;
	}

	/** Returns the names of the types of the given files, index for index (empty for unknown files). */
	public List<List<String>> getTypeNamesForFiles(List<String> uniformPaths) throws StorageException {
		List<List<String>> result = new ArrayList<>(uniformPaths.size());
		for (TypeInfo typeInfo : getValues(uniformPaths)) {
			// getValues lines up with uniformPaths and gives null for a missing key, which becomes
			// a fresh empty list.
			result.add(typeInfo == null ? new ArrayList<>() : typeInfo.getTypeNames());
		}
		return result;
	}
}
