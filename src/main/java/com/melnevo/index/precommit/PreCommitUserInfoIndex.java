package com.melnevo.index.precommit;

import java.util.OptionalLong;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The time of the last pre-commit upload of each user to each project, for the time limit of uploads. */
@Index(name = PreCommitUserInfoIndex.INDEX_NAME)
public class PreCommitUserInfoIndex extends LongIndex implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "pre-commit-user-info";

	/** Constructor. */
	public PreCommitUserInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the time of the user's last upload to the project, if any. */
	public OptionalLong getLastUpload(String username, PublicProjectId project) throws StorageException {
		Long timestamp = getValue(createKey(username, project));
		if (timestamp == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(timestamp);
	}

	/** Records the time of the user's last upload to the project. */
	public void setLastUpload(String username, PublicProjectId project, long timestamp) throws StorageException {
		setValue(createKey(username, project), timestamp);
	}

	private static String createKey(String username, PublicProjectId project) {
		return project + "/" + username;
	}
}
