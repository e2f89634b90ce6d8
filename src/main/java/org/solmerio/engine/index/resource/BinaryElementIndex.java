package org.solmerio.engine.index.resource;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Index of the raw contents of binary files (e.g. Simulink models) by uniform path. */
@Index(name = BinaryElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = byte[].class)
public class BinaryElementIndex extends ValueIndexBase<byte[]> implements IProjectIndex {

	/** Name of this index */
	public static final String INDEX_NAME = "binary-content";

	/** Constructor. */
	public BinaryElementIndex(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToBytes(byte[] value) {
		return value;
	}

	@Override
	protected byte[] bytesToValue(byte[] bytes) {
		return bytes;
	}

	/** Returns the content of the file or <code>null</code>. */
	public byte @Nullable [] getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Stores the contents by uniform path. */
	public void setContents(PairList<String, byte[]> uniformPathsAndContents) throws StorageException {
		setValues(uniformPathsAndContents);
	}

	/** Removes the contents of the uniform paths. */
	public void removeContents(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
