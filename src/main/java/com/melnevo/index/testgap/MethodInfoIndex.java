package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** The {@link MethodInfo}s of each file, by the uniform path of the file. */
@Index(name = MethodInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodInfoIndex extends SerializationBasedValueIndex<ArrayList<MethodInfo>> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "method-infos";

	/** Constructor. */
	public MethodInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the infos of the methods at exactly the given paths and regions, by location; locations without a
	 * method have no entry.
	 */
	public Map<MethodLocation, MethodInfo> getMethodInfoMapForExactPaths(PairList<String, OffsetBasedRegion> locations)
			throws StorageException {
		List<String> paths = new ArrayList<>(new HashSet<>(locations.getFirstList()));
		Map<String, List<MethodInfo>> infosByPath = new HashMap<>();
		List<ArrayList<MethodInfo>> infos = getValues(paths);
		for (int i = 0; i < paths.size(); i++) {
			if (infos.get(i) != null) {
				infosByPath.put(paths.get(i), infos.get(i));
			}
		}

		Map<MethodLocation, MethodInfo> result = new HashMap<>();
		for (int i = 0; i < locations.size(); i++) {
			for (MethodInfo info : infosByPath.getOrDefault(locations.getFirst(i), List.of())) {
				if (info.getRegion().equals(locations.getSecond(i))) {
					result.put(new MethodLocation(locations.getFirst(i), locations.getSecond(i)), info);
				}
			}
		}
		return result;
	}
}
