package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for storing for each file of a project the corresponding {@link ProjectModule}.
 */
@Index(name = "project-modules", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class ProjectModuleIndex implements IProjectIndex {

	/** Delegate object. */
	private final SerializationBasedValueIndex<ProjectModule> delegate;

	/** Constructor */
	public ProjectModuleIndex(IStore store) {
		// Stores one serialized ProjectModule per uniform path.
		this.delegate = new SerializationBasedValueIndex<>(store);
	}

	/** Returns all project modules in the index. */
	public PairList<String, ProjectModule> getAllProjectModules() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Removes the {@link ProjectModule}s for the given source elements uniform paths. */
	public void removeProjectModules(List<String> uniformPaths) throws StorageException {
		// Removes the entries keyed by these paths.
		delegate.removeValues(uniformPaths);
	}

	/**
	 * Writes the given {@link ProjectModule}s into the index.
	 */
	public void setProjectModules(PairList<String, ProjectModule> uniformPathAndProjectModules) throws StorageException {
		delegate.setValues(uniformPathAndProjectModules);
	}

	/** Updates the {@link ProjectModule} for the given file path or creates a new entry if it does not exist yet. */
	public void setProjectModule(String uniformPath, ProjectModule projectModule) throws StorageException {
		// Replaces any module already stored for this path.
		delegate.setValue(uniformPath, projectModule);
	}

	/** Returns the {@link ProjectModule} for the given uniformPath or null if none exists */
	public @Nullable ProjectModule getProjectModule(String uniformPath) throws StorageException {
		// Null when no module is stored for this path.
		return delegate.getValue(uniformPath);
	}

}
