package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

	/** Separates the uniform path from the region in a method key. */
	private static final String KEY_SEPARATOR = "#";

	/** Separates the start from the end of the region in a method key. */
	private static final String REGION_SEPARATOR = "-";

	/** Constructor. */
	public MethodInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the key of a method: its uniform path and region. */
	public static String makeKeyFromPathAndRegion(String uniformPath, OffsetBasedRegion region) {
		return uniformPath + KEY_SEPARATOR + region.getStart() + REGION_SEPARATOR + region.getEnd();
	}

	/** Returns the key of the method. */
	public static String makeKeyFromPathAndRegion(MethodInfoBase methodInfo) {
		return makeKeyFromPathAndRegion(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion());
	}

	/** Returns the uniform path of a method key. */
	public static String getUniformPathFromKey(String key) {
		return key.substring(0, key.lastIndexOf(KEY_SEPARATOR));
	}

	/** Returns the region of a method key. */
	public static OffsetBasedRegion getRegion(String key) {
		String[] bounds = key.substring(key.lastIndexOf(KEY_SEPARATOR) + 1).split(REGION_SEPARATOR);
		return new OffsetBasedRegion(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]));
	}

	/** Returns the methods at exactly the given locations; locations without a method are left out. */
	public Set<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsAndRegions(List<MethodLocation> locations,
			boolean loadCrossAnnotationInfo) throws StorageException {
		PairList<String, OffsetBasedRegion> pathsAndRegions = new PairList<>();
		for (MethodLocation location : locations) {
			pathsAndRegions.add(location.getUniformPath(), location.getRegion());
		}
		Set<AssociatedMethodInfo> result = new HashSet<>();
		getMethodInfoMapForExactPaths(pathsAndRegions)
				.forEach((location, info) -> result.add(new AssociatedMethodInfo(location.getUniformPath(), info, null)));
		return result;
	}

	/** Returns the method at exactly the path and region, or null if there is none. */
	public AssociatedMethodInfo getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(String uniformPath,
			OffsetBasedRegion region) throws StorageException {
		Set<AssociatedMethodInfo> infos = getAssociatedMethodInfosForExactPathsAndRegions(
				List.of(new MethodLocation(uniformPath, region)), true);
		if (infos.isEmpty()) {
			return null;
		}
		return infos.iterator().next();
	}

	/** Returns all methods of the files at the given uniform paths, in file and region order. */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
			List<String> uniformPaths) throws StorageException {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		List<ArrayList<MethodInfo>> infos = getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (infos.get(i) != null) {
				for (MethodInfo info : infos.get(i)) {
					result.add(new AssociatedMethodInfo(uniformPaths.get(i), info, null));
				}
			}
		}
		return result;
	}

	/** Returns all methods of the files whose uniform path starts with the prefix. */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(String uniformPathPrefix) throws StorageException {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		PairList<String, ArrayList<MethodInfo>> entries = getEntriesStartingWith(uniformPathPrefix);
		for (int i = 0; i < entries.size(); i++) {
			for (MethodInfo info : entries.getSecond(i)) {
				result.add(new AssociatedMethodInfo(entries.getFirst(i), info, null));
			}
		}
		return result;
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
