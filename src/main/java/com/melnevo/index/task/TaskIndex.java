package com.melnevo.index.task;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.Task;

/** Holds the tasks of a project under their ID (as a string). */
@Index(name = TaskIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class TaskIndex extends SerializationBasedValueIndex<Task> implements IProjectIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "tasks";

	/** Constructor. */
	public TaskIndex(IStore store) {
		super(store);
	}

	/** Stores the task under the given ID. */
	public void setTask(int id, Task task) throws StorageException {
		setValue(String.valueOf(id), task);
	}

	/** Returns all tasks. */
	public List<Task> getAllTasks() throws StorageException {
		return getAllEntries().extractSecondList();
	}
}
