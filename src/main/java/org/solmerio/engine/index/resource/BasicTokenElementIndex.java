package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Index of the source files as read from the repositories ({@link BasicTokenElementInfo}s: text, language, filter
 * deletions and details), by uniform path. The {@link ContentIndexSynchronizer} scans and parses them into the
 * {@link TokenElementIndex}.
 */
@Index(name = BasicTokenElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = BasicTokenElementInfo.class)
public class BasicTokenElementIndex extends SerializationBasedValueIndex<BasicTokenElementInfo>
		implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "basic-content";

	/** Constructor. */
	public BasicTokenElementIndex(IStore store) {
		super(store);
	}

	/** Returns the element with the uniform path or <code>null</code>. */
	public @Nullable BasicTokenElementInfo getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Returns the element with the uniform path or <code>null</code>. */
	public @Nullable BasicTokenElementInfo getTokenElement(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Returns the elements with the uniform paths, index for index (<code>null</code> for missing ones). */
	public List<@Nullable BasicTokenElementInfo> getTokenElements(List<String> uniformPaths)
			throws StorageException {
		return getValues(uniformPaths);
	}

	/** Returns the existing elements of the uniform paths by path. */
	public Map<String, BasicTokenElementInfo> getTokenElementsByPath(Set<String> uniformPaths)
			throws StorageException {
		return new HashMap<>(getValuesByKeys(uniformPaths));
	}

	/** Returns those of the uniform paths that have an element in this index, in the given order. */
	public List<String> getContainedUniformPaths(List<String> uniformPaths) throws StorageException {
		List<String> contained = new ArrayList<>();
		List<BasicTokenElementInfo> elements = getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (elements.get(i) != null) {
				contained.add(uniformPaths.get(i));
			}
		}
		return contained;
	}

	/** Stores the elements under their uniform paths. */
	public void setTokenElements(List<BasicTokenElementInfo> elements) throws StorageException {
		PairList<String, BasicTokenElementInfo> values = new PairList<>(elements.size());
		for (BasicTokenElementInfo element : elements) {
			values.add(element.getUniformPath(), element);
		}
		setValues(values);
	}

	/** Removes the elements of the uniform paths. */
	public void removeTokenElements(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
