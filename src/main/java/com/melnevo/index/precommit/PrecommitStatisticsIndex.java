package com.melnevo.index.precommit;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Statistics of the pre-commit tasks (an upload and the polling for its results), by project and token, for the
 * administrators.
 */
@Index(name = PrecommitStatisticsIndex.INDEX_NAME, valueClasses = PrecommitStatisticsIndex.PrecommitTaskInfo.class)
public class PrecommitStatisticsIndex extends SerializationBasedValueIndex<PrecommitStatisticsIndex.PrecommitTaskInfo>
		implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "precommit-statistics";

	/** Constructor. */
	public PrecommitStatisticsIndex(IStore store) {
		super(store);
	}

	/**
	 * Records a new task of the user with the uploaded files (path to content, null for a deleted file). Without a
	 * token nothing was submitted for analysis, so the task is complete at once.
	 */
	public synchronized void storeNewTask(InternalProjectId projectId, @Nullable String token, User user,
			Map<String, String> uploadData, String parentBranchName) throws StorageException {
		PrecommitTaskInfo task = new PrecommitTaskInfo(user.getUsername(), parentBranchName, uploadData);
		if (token == null) {
			task.terminate(EPrecommitTaskTerminationReason.SUCCESSFUL_TERMINATION);
			setValue(createKey(projectId, UUID.randomUUID().toString()), task);
		} else {
			setValue(createKey(projectId, token), task);
		}
	}

	/** Counts a poll of the task that did not yet return results. */
	public synchronized void logPollingEvent(InternalProjectId projectId, String token, User user)
			throws StorageException {
		PrecommitTaskInfo task = getValue(createKey(projectId, token));
		if (task != null) {
			task.numberOfPolls++;
			setValue(createKey(projectId, token), task);
		}
	}

	/** Marks the task as terminated for the reason. */
	public synchronized void terminateTask(InternalProjectId projectId, String token, User user,
			EPrecommitTaskTerminationReason reason) throws StorageException {
		PrecommitTaskInfo task = getValue(createKey(projectId, token));
		if (task != null && task.getTaskTerminationInstant() == null) {
			task.terminate(reason);
			setValue(createKey(projectId, token), task);
		}
	}

	private static String createKey(InternalProjectId projectId, String token) {
		return projectId + "/" + token;
	}

	/** Why a pre-commit task ended. */
	public enum EPrecommitTaskTerminationReason {

		/** The results were returned. */
		SUCCESSFUL_TERMINATION,

		/** The pre-commit branch no longer held the upload when polled. */
		PRECOMMIT_BRANCH_PURGED
	}

	/** A pre-commit task. */
	public static class PrecommitTaskInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The user who uploaded. */
		public final String username;

		/** The branch the upload is based on. */
		public final String parentBranchName;

		/** When the upload arrived. */
		public final Instant taskCreationInstant;

		/** The number of uploaded (new or changed) files. */
		public final int numberOfNewOrChangedFiles;

		/** The number of deleted files. */
		public final int numberOfDeletedFiles;

		/** The number of characters of the uploaded files. */
		public final long numberOfContentChars;

		/** The polls that did not yet return results. */
		private int numberOfPolls;

		/** When the task ended (null while it runs). */
		private @Nullable Instant taskTerminationInstant;

		/** Why the task ended (null while it runs). */
		private @Nullable EPrecommitTaskTerminationReason taskTerminationReason;

		private PrecommitTaskInfo(String username, String parentBranchName, Map<String, String> uploadData) {
			this.username = username;
			this.parentBranchName = parentBranchName;
			this.taskCreationInstant = Instant.now();
			this.numberOfDeletedFiles = (int) uploadData.values().stream().filter(Objects::isNull).count();
			this.numberOfNewOrChangedFiles = uploadData.size() - numberOfDeletedFiles;
			this.numberOfContentChars = uploadData.values().stream().filter(Objects::nonNull)
					.mapToLong(String::length).sum();
		}

		private void terminate(EPrecommitTaskTerminationReason reason) {
			taskTerminationInstant = Instant.now();
			taskTerminationReason = reason;
		}

		/** @see #numberOfPolls */
		public int getNumberOfPolls() {
			return numberOfPolls;
		}

		/** @see #taskTerminationInstant */
		public @Nullable Instant getTaskTerminationInstant() {
			return taskTerminationInstant;
		}

		/** @see #taskTerminationReason */
		public @Nullable EPrecommitTaskTerminationReason getTaskTerminationReason() {
			return taskTerminationReason;
		}
	}
}
