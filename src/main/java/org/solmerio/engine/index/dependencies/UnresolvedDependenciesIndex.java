package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The types each file refers to that could not be resolved, so that the file
 * can be analyzed again once such a type appears.
 */
@Index(name = UnresolvedDependenciesIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class UnresolvedDependenciesIndex extends SerializationBasedValueIndex<ArrayList<String>>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "unresolved-dependencies";

	/** Constructor. */
	public UnresolvedDependenciesIndex(IStore store) {
		super(store);
	}

	/** Sets the unresolved types of the given files; files without any are removed. */
	public void setUnresolvedDependencies(PairList<String, ArrayList<String>> unresolvedTypesByPath)
			throws StorageException {
		PairList<String, ArrayList<String>> values = new PairList<>();
		List<String> emptyPaths = new ArrayList<>();
		for (Pair<String, ArrayList<String>> entry : unresolvedTypesByPath) {
			if (entry.getSecond().isEmpty()) {
				emptyPaths.add(entry.getFirst());
			} else {
				values.add(entry.getFirst(), entry.getSecond());
			}
		}
		removeValues(emptyPaths);
		setValues(values);
	}

	/** Removes the given files. */
	public void removePaths(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the files that refer to any of the given types without resolving it. */
	public Set<String> getPathsForTypes(Collection<String> typeNames) throws StorageException {
		Set<String> types = new HashSet<>(typeNames);
		Set<String> paths = new HashSet<>();
		for (Pair<String, ArrayList<String>> entry : getAllEntries()) {
			if (entry.getSecond().stream().anyMatch(types::contains)) {
				paths.add(entry.getFirst());
			}
		}
		return paths;
	}
}
