package org.solmerio.engine.index.repository.history.match.name;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * All paths of the repository that end in one file name, each with the timestamp of the commit that added it and, if
 * the file is gone, the timestamp of the commit that deleted it.
 */
@IndexValueClass
public class PathEntry implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The timestamps of the adding commits by path. */
	private final Map<String, Long> addedTimestamps = new HashMap<>();

	/** The timestamps of the deleting commits by path (only for deleted paths). */
	private final Map<String, Long> deletedTimestamps = new HashMap<>();

	/** Records that the path was added at the given timestamp (a re-added path is no longer deleted). */
	public void addPath(String path, long timestamp) {
		addedTimestamps.put(path, timestamp);
		deletedTimestamps.remove(path);
	}

	/** Records that the path was deleted at the given timestamp. */
	public void deletePath(String path, long timestamp) {
		if (addedTimestamps.containsKey(path)) {
			deletedTimestamps.put(path, timestamp);
		}
	}

	/** Returns all paths ever added, including deleted ones. */
	public Set<String> getAllPaths() {
		return addedTimestamps.keySet();
	}

	/** Returns the timestamp at which the path was added. */
	public long getAddedTimestamp(String path) {
		return addedTimestamps.get(path);
	}

	/** Returns the timestamp at which the path was deleted, or <code>null</code> if it still exists. */
	public @Nullable Long getDeletedTimestamp(String path) {
		return deletedTimestamps.get(path);
	}
}
