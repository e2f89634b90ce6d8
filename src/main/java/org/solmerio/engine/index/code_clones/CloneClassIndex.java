package org.solmerio.engine.index.code_clones;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index of the clone classes by clone class id. */
@Index(name = CloneClassIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = CloneClassInfo.class)
public class CloneClassIndex extends SerializationBasedValueIndex<CloneClassInfo> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "clone-classes";

	/** Constructor. */
	public CloneClassIndex(IStore store) {
		super(store);
	}

	/** Returns the clone classes for the given ids, index for index (null if missing). */
	public List<@Nullable CloneClassInfo> getCloneClasses(List<String> cloneClassIds) throws StorageException {
		return getValues(cloneClassIds);
	}

	/** Sets the given clone classes. */
	public void setCloneClasses(PairList<String, CloneClassInfo> idsAndCloneClasses) throws StorageException {
		setValues(idsAndCloneClasses);
	}

	/** Removes the clone classes with the given ids. */
	public void removeCloneClasses(List<String> cloneClassIds) throws StorageException {
		removeValues(cloneClassIds);
	}
}
