package org.solmerio.engine.index.repository.history.match.name;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index from file names (the last segment of a path) to all paths with that name ({@link PathEntry}). Used to find
 * the origin of an added file by its name.
 */
@Index(name = PathByNameIndex.INDEX_NAME, options = { EStorageOption.BRANCHED }, valueClasses = PathEntry.class)
public class PathByNameIndex extends SerializationBasedValueIndex<PathEntry> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "path-by-name";

	/** Constructor. */
	public PathByNameIndex(IStore store) {
		super(store);
	}

	/** Returns the file names of the given paths, in the same order. */
	public static List<String> extractNamesFromPaths(List<String> paths) {
		List<String> names = new ArrayList<>(paths.size());
		for (String path : paths) {
			names.add(StringUtils.getLastPart(path, '/'));
		}
		return names;
	}

	/** Returns the entries of the given file names, in the same order; <code>null</code> for unknown names. */
	public List<PathEntry> getPathsByNames(List<String> names) throws StorageException {
		return getValues(names);
	}
}
