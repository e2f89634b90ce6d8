package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index storing for every uniform path the dependencies of types. */
@Index(name = TypeDependencyIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class TypeDependencyIndex implements IProjectIndex {

	/** See {@link Index#name()}. */
	public static final String INDEX_NAME = "type-dependencies";

	/** Delegate index. */
	private final SerializationBasedValueIndex<ArrayList<TypeDependencies>> delegate;

	/** Constructor */
	public TypeDependencyIndex(IStore store) {
		// Each uniform path maps to one serialized ArrayList, a Serializable list type.
		delegate = new SerializationBasedValueIndex<>(store);
	}

	/** Returns the type dependencies for all uniform paths. */
	public PairList<String, ArrayList<TypeDependencies>> getAllTypeDependencies() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Return type dependencies for the given uniform path. */
	public @Nullable List<TypeDependencies> getTypeDependencies(String uniformPath) throws StorageException {
		// Null when nothing is stored for the path.
		return delegate.getValue(uniformPath);
	}

	/** Removes type dependencies for the given uniform paths. */
	public void removeTypeDependencies(List<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Adds type dependencies for the uniform paths given as keys.
	 */
	public void setTypeDependencies(
			PairList<String, ArrayList<TypeDependencies>> typeDependencies) throws StorageException {
		// Each path's list is stored as a whole.
		delegate.setValues(typeDependencies);
	}

	/** Add or change type dependencies for the given uniform path */
	public void setTypeDependencies(String uniformPath,
			ArrayList<TypeDependencies> typeDependencies) throws StorageException {
		// The given list becomes the complete value for this path; it is not merged with a stored
		// list.
		delegate.setValue(uniformPath, typeDependencies);
	}
}
