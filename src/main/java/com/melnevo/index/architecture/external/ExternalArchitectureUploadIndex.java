package com.melnevo.index.architecture.external;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Historized index in which each architecture upload is kept as a commit holding its {@link ArchitectureUploadInfo},
 * for the {@link ExternalArchitectureUploadChangeRetriever}.
 */
@Index(name = ExternalArchitectureUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK }, valueClasses = ArchitectureUploadInfo.class)
public class ExternalArchitectureUploadIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "external-architecture-uploads";

	/** Key of the commit info. */
	private static final String COMMIT_INFO_KEY = "commit-info";

	/** Constructor. */
	public ExternalArchitectureUploadIndex(IStore store) {
		super(store);
	}

	/** Stores the upload at the commit the index is opened at. */
	public void setCommitInfo(ArchitectureUploadInfo uploadInfo) throws StorageException {
		store.putWithString(COMMIT_INFO_KEY, StorageUtils.serialize(uploadInfo));
	}

	/** Returns the upload at the commit the index is opened at. */
	public @Nullable ArchitectureUploadInfo getCommitInfo() throws StorageException {
		return StorageUtils.deserialize(store.getWithString(COMMIT_INFO_KEY));
	}
}
