package com.melnevo.index.architecture.external;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The architecture uploads whose analysis is pending: for each upload commit and uniform path the type of the upload.
 * Entries are removed once the {@link ExternalArchitectureUploadChangeRetriever} has processed the upload.
 */
@Index(name = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.class)
public class ArchitectureUploadAnalysisStateIndex
		extends SerializationBasedValueIndex<ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "architecture-upload-analysis-state";

	/** Separates branch, timestamp and path in the keys. */
	private static final char SEPARATOR = '\n';

	/** The type of an architecture upload. */
	public enum EArchitectureUploadType {

		/** Architectures were added or changed. */
		ADD,

		/** An architecture was deleted. */
		DELETE
	}

	/** Constructor. */
	public ArchitectureUploadAnalysisStateIndex(IStore store) {
		super(store);
	}

	/** Marks the upload of the given type of the path at the commit as pending. */
	public void setValue(String uniformPath, CommitDescriptor uploadCommit, EArchitectureUploadType type)
			throws StorageException {
		setValue(createKey(uploadCommit) + uniformPath, type);
	}

	/** Removes the pending mark of the path at the commit. */
	public void removeValue(String uniformPath, CommitDescriptor uploadCommit) throws StorageException {
		removeValue(createKey(uploadCommit) + uniformPath);
	}

	/**
	 * Returns the pending uploads of the branch (all branches if null) up to the timestamp, by commit, oldest first.
	 */
	public Map<CommitDescriptor, Map<String, EArchitectureUploadType>> getPendingUploads(@Nullable String branchName,
			long maxTimestamp) throws StorageException {
		Map<CommitDescriptor, Map<String, EArchitectureUploadType>> result = new TreeMap<>();
		PairList<String, EArchitectureUploadType> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			String[] parts = entries.getFirst(i).split(String.valueOf(SEPARATOR), 3);
			CommitDescriptor commit = new CommitDescriptor(parts[0], Long.parseLong(parts[1]));
			if ((branchName == null || branchName.equals(parts[0])) && commit.getTimestamp() <= maxTimestamp) {
				result.computeIfAbsent(commit, key -> new TreeMap<>()).put(parts[2], entries.getSecond(i));
			}
		}
		return result;
	}

	/** Removes the pending uploads of the branch that are newer than the timestamp. */
	public void rollbackTo(String branchName, long timestamp) throws StorageException {
		List<String> keysToRemove = new ArrayList<>();
		for (String key : getAllKeys()) {
			String[] parts = key.split(String.valueOf(SEPARATOR), 3);
			if (parts[0].equals(branchName) && Long.parseLong(parts[1]) > timestamp) {
				keysToRemove.add(key);
			}
		}
		removeValues(keysToRemove);
	}

	/** Returns the key prefix of the commit. */
	private static String createKey(CommitDescriptor commit) {
		return commit.getBranchName() + SEPARATOR + commit.getTimestamp() + SEPARATOR;
	}
}
