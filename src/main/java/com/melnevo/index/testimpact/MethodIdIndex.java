package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.testgap.MethodLocation;

/**
 * The methods of each file by the file's uniform path: the method with {@link MethodId} number i has the i-th
 * region of the file's list.
 */
@Index(name = MethodIdIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodIdIndex extends SerializationBasedValueIndex<ArrayList<OffsetBasedRegion>> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "method-ids";

	/** Constructor. */
	public MethodIdIndex(IStore store) {
		super(store);
	}

	/** Returns the mappings of all methods of the given files. */
	public MethodIdMap getAllMappingsFor(Collection<String> uniformPaths) throws StorageException {
		List<String> paths = new ArrayList<>(new HashSet<>(uniformPaths));
		List<ArrayList<OffsetBasedRegion>> regionsPerPath = getValues(paths);
		MethodIdMap map = new MethodIdMap();
		for (int i = 0; i < paths.size(); i++) {
			List<OffsetBasedRegion> regions = regionsPerPath.get(i);
			if (regions == null) {
				continue;
			}
			for (int id = 0; id < regions.size(); id++) {
				map.add(new MethodLocation(paths.get(i), regions.get(id)), new MethodId(paths.get(i), id));
			}
		}
		return map;
	}

	/** Returns the id of the method at the location, or <code>null</code> if there is none. */
	public @Nullable MethodId getMethodId(MethodLocation location) throws StorageException {
		return getAllMappingsFor(List.of(location.getUniformPath())).getMethodId(location);
	}

	/** Returns the locations of the methods; ids without a method are skipped. */
	public List<MethodLocation> getMethodLocations(Collection<MethodId> methodIds) throws StorageException {
		MethodIdMap map = getAllMappingsFor(methodIds.stream().map(MethodId::getUniformPath).toList());
		List<MethodLocation> locations = new ArrayList<>();
		for (MethodId methodId : methodIds) {
			MethodLocation location = map.getMethodLocation(methodId);
			if (location != null) {
				locations.add(location);
			}
		}
		return locations;
	}
}
