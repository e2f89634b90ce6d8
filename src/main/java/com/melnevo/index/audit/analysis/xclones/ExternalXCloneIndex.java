package com.melnevo.index.audit.analysis.xclones;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** The result of the last detection of clones between a project and external code, and its status. */
@Index(name = ExternalXCloneIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = { ExternalXCloneClass.class,
		ExternalXCloneStatus.class })
public class ExternalXCloneIndex extends IndexBase implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "external-x-clones";

	/** Key of the clone classes. */
	private static final String CLONE_CLASSES_KEY = "clone-classes";

	/** Key of the status. */
	private static final String STATUS_KEY = "status";

	/** Constructor. */
	public ExternalXCloneIndex(IStore store) {
		super(store);
	}

	/** Returns the clone classes found by the last detection. */
	public List<ExternalXCloneClass> getAllCloneClasses() throws StorageException {
		ArrayList<ExternalXCloneClass> cloneClasses = StorageUtils.deserialize(store.getWithString(CLONE_CLASSES_KEY));
		if (cloneClasses == null) {
			return new ArrayList<>();
		}
		return cloneClasses;
	}

	/** Replaces the clone classes. */
	public void setCloneClasses(List<ExternalXCloneClass> cloneClasses) throws StorageException {
		store.putWithString(CLONE_CLASSES_KEY, StorageUtils.serialize(new ArrayList<>(cloneClasses)));
	}

	/** Returns the status of the detection or null if none ran. */
	public @Nullable ExternalXCloneStatus getStatus() throws StorageException {
		return StorageUtils.deserialize(store.getWithString(STATUS_KEY));
	}

	/** Sets the status of the detection. */
	public void updateStatus(ExternalXCloneStatus status) throws StorageException {
		store.putWithString(STATUS_KEY, StorageUtils.serialize(status));
	}
}
