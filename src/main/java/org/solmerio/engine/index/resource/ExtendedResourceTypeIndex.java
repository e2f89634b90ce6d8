package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index storing more extended resource type information. The key is the uniform
 * path, and the value possibly contains several {@link EExtendedResourceType}s.
 */
@Index(name = ExtendedResourceTypeIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExtendedResourceTypeIndex implements IProjectIndex {

	/** The delegate index. */
	private final SerializationBasedValueIndex<EnumSet<EExtendedResourceType>> delegateIndex;

	/** Name of this index. */
	public static final String INDEX_NAME = "ext-resource-type";

	/** Constructor */
	public ExtendedResourceTypeIndex(IStore store) {
		delegateIndex = new SerializationBasedValueIndex<>(store);
	}

	/**
	 * Returns true if the path is marked as test code.
	 *
	 * @throws StorageException
	 */
	public boolean isTestCode(String uniformPath) throws StorageException {
		return hasResourceType(uniformPath, EExtendedResourceType.TEST_CODE);
	}

	/**
	 * Returns true if the given resource type is present for given uniform path.
	 *
	 * @throws StorageException
	 */
	private boolean hasResourceType(String uniformPath, EExtendedResourceType resourceType) throws StorageException {
		return getResourceTypes(uniformPath).contains(resourceType);
	}

	/**
	 * Returns all possible resource types for the uniform path. Never returns null.
	 * If multiple resource types are present returns the union of possible resource
	 * types.
	 *
	 * @throws StorageException
	 */
	public EnumSet<EExtendedResourceType> getResourceTypes(String uniformPath) throws StorageException {
		// A path without a stored value yields an empty set instead of null, so callers can call
		// contains directly without a null check.
		return Optional.ofNullable(delegateIndex.getValue(uniformPath)).orElse(EnumSet.noneOf(EExtendedResourceType.class));
	}

	/**
	 * Returns all resource types for the corresponding uniform paths. If no entry is
	 * found returns an empty enum set. The nth entry of the returned list
	 * corresponds to the nth element of the uniformpath list.
	 * 
	 * @throws StorageException
	 */
	public List<EnumSet<EExtendedResourceType>> getAllResourceTypes(List<String> uniformPaths) throws StorageException {
		List<EnumSet<EExtendedResourceType>> result = new ArrayList<>();
		// The delegate returns one value per requested path, in the same order, with null for
		// paths that have no entry.
		List<EnumSet<EExtendedResourceType>> values = delegateIndex.getValues(uniformPaths);
		for (EnumSet<EExtendedResourceType> value : values) {
			// Each null becomes its own empty set, so the result keeps the length and order of
			// uniformPaths and never holds null.
			result.add(Optional.ofNullable(value).orElse(EnumSet.noneOf(EExtendedResourceType.class)));
		}
		return result;
	}

	/**
	 * Returns for each uniform path true, if the path is marked as test code else
	 * false. The nth entry of the returned list corresponds to the nth element of
	 * the uniformpath list.
	 * 
	 * @throws StorageException
	 */
	public List<Boolean> isTestCode(List<String> uniformPaths) throws StorageException {
		List<Boolean> result = new ArrayList<>();
		List<EnumSet<EExtendedResourceType>> values = getAllResourceTypes(uniformPaths);
		for (EnumSet<EExtendedResourceType> value : values) {
			// No null check is needed because getAllResourceTypes never returns null entries.
			result.add(value.contains(EExtendedResourceType.TEST_CODE));
		}

		return result;
	}

	/**
	 * Removes the entries for the specified paths.
	 *
	 * @throws StorageException
	 */
	public void removeEntries(Collection<String> uniformPaths) throws StorageException {
		delegateIndex.removeValues(uniformPaths);
	}

	/**
	 * Registers a uniformPath as test code. If the uniformPath is already present in
	 * index the resourcetype is added to the list of possible resource types.
	 *
	 * @throws StorageException
	 */
	public void setTestCode(String uniformPath) throws StorageException {
		addResourceType(uniformPath, EExtendedResourceType.TEST_CODE);
	}

	/**
	 * Registers a given resourcetype for a uniformPath. If the uniformPath is
	 * already present in index the resourcetype is added to the list of possible
	 * resource types.
	 *
	 * @throws StorageException
	 */
	public void addResourceType(String uniformPath, EExtendedResourceType resourceType) throws StorageException {
		// An existing set is unioned with the new type, so the stored value only grows. Adding a
		// type that is already present leaves the value unchanged.
		delegateIndex.setOrMergeValue(uniformPath, EnumSet.of(resourceType), (existing, additional) -> {
			return CollectionUtils.enumUnionSet(existing, additional);
		});
	}

	/**
	 * Adds a list of paths of a certain resource type. If one of the paths is
	 * already present in the index the new resource type will be added.
	 * 
	 * @throws StorageException
	 */
	public void addResourceType(List<String> uniformPaths, EExtendedResourceType resourceType)
			throws StorageException {
		PairList<String, EnumSet<EExtendedResourceType>> values = new PairList<>();
		for (String uniformPath : uniformPaths) {
			// Each path gets its own single-element set. The merge below is the same union as the
			// single-path variant, so both overloads keep the same semantics.
			values.add(uniformPath, EnumSet.of(resourceType));
		}

		delegateIndex.setOrMergeValues(values, (existing, additional) -> CollectionUtils.enumUnionSet(existing, additional));
	}

	/**
	 * Returns all entries in this index. Consistent only when the store is locked.
	 * 
	 * @throws StorageException
	 */
	public PairList<String, EnumSet<EExtendedResourceType>> getAllEntries() throws StorageException {
		return delegateIndex.getAllEntries();
	}
}
