package org.solmerio.engine.index.repository.filesystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Remembers the state of the files of a file system repository at each of its commits: for every file its path
 * (relative to the input directory) and a fingerprint of its content. The store is branched, so each commit of the
 * repository sees the state written at that commit.
 */
@Index(name = "(dynamic)", options = EStorageOption.BRANCHED, valueClasses = String.class)
public class FileSystemCacheIndex extends ProjectIndexWithDynamicNameBase {

	/** Constructor. */
	public FileSystemCacheIndex(IStore store) {
		super(store);
	}

	/** Returns the fingerprints of all files by their paths. */
	public Map<String, String> getFileFingerprints() throws StorageException {
		Map<String, String> fingerprints = new HashMap<>();
		PairList<String, byte[]> entries = StorageUtils.listStringKeysAndValues(store);
		for (int i = 0; i < entries.size(); i++) {
			fingerprints.put(entries.getFirst(i), StringUtils.bytesToString(entries.getSecond(i)));
		}
		return fingerprints;
	}

	/** Replaces the stored state by the given fingerprints of all files by their paths. */
	public void setFileFingerprints(Map<String, String> fingerprints) throws StorageException {
		List<String> removedPaths = new ArrayList<>();
		for (String path : StorageUtils.listStringKeys(store)) {
			if (!fingerprints.containsKey(path)) {
				removedPaths.add(path);
			}
		}
		store.removeWithStrings(removedPaths);
		PairList<String, byte[]> entries = new PairList<>();
		fingerprints.forEach((path, fingerprint) -> entries.add(path, StringUtils.stringToBytes(fingerprint)));
		store.putWithStrings(entries);
	}
}
