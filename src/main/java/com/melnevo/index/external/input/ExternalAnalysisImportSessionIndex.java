package com.melnevo.index.external.input;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Holds the open external upload sessions of a project and the data uploaded into them until the data is integrated.
 * Sessions are stored by ID, the data by the commit of the session.
 */
@Index(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = { ExternalAnalysisSessionInfo.class,
		ExternalAnalysisImportInfos.class, String.class })
public class ExternalAnalysisImportSessionIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "external-analysis-import-sessions";

	/** Key prefix of the session infos. */
	private static final String SESSION_PREFIX = "session:";

	/** Key prefix of the session IDs by commit. */
	private static final String COMMIT_PREFIX = "commit:";

	/** Key prefix of the uploaded data by commit. */
	private static final String DATA_PREFIX = "data:";

	/** Constructor. */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		super(store);
	}

	/** Creates and stores a new open session for the commit. */
	public ExternalAnalysisSessionInfo createSessionInfoForCommit(CommitDescriptor commit, String username,
			String message, String partition, boolean moveToLastCommit) throws StorageException {
		String sessionId = UUID.randomUUID().toString();
		ExternalAnalysisSessionInfo session = new ExternalAnalysisSessionInfo(sessionId, commit, username, message,
				partition, System.currentTimeMillis(), moveToLastCommit);
		store.performWithLock(() -> {
			setSessionInfo(sessionId, session);
			store.putWithString(COMMIT_PREFIX + commit.toServiceCallFormat(), StorageUtils.serialize(sessionId));
		});
		return session;
	}

	/** Returns the session with the ID. */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(SESSION_PREFIX + sessionId)));
	}

	/** Stores the session under the ID. */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo session) throws StorageException {
		store.putWithString(SESSION_PREFIX + sessionId, StorageUtils.serialize(session));
	}

	/** Returns the IDs of all stored sessions. */
	public List<String> getAllSessionIds() throws StorageException {
		List<String> sessionIds = new ArrayList<>();
		for (String key : StorageUtils.listStringKeys(store)) {
			if (key.startsWith(SESSION_PREFIX)) {
				sessionIds.add(key.substring(SESSION_PREFIX.length()));
			}
		}
		return sessionIds;
	}

	/** Returns the ID of the session stored under the commit or <code>null</code>. */
	public @Nullable String getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(COMMIT_PREFIX + commit.toServiceCallFormat()));
	}

	/** Returns the session stored under the commit. */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfoByCommit(CommitDescriptor commit)
			throws StorageException {
		String sessionId = getSessionIdByCommit(commit);
		if (sessionId == null) {
			return Optional.empty();
		}
		return getSessionInfo(sessionId);
	}

	/**
	 * Marks a committed session as scheduled for integration. Returns false if it was already scheduled, so each
	 * session is integrated once.
	 */
	public boolean markSessionAsScheduled(ExternalAnalysisSessionInfo session) throws StorageException {
		boolean[] marked = { false };
		store.performWithLock(() -> {
			ExternalAnalysisSessionInfo stored = getSessionInfo(session.getSessionId()).orElse(session);
			if (stored.getState() == ExternalAnalysisSessionInfo.ESessionState.COMMITTED) {
				stored.setState(ExternalAnalysisSessionInfo.ESessionState.SCHEDULED);
				session.setState(ExternalAnalysisSessionInfo.ESessionState.SCHEDULED);
				setSessionInfo(stored.getSessionId(), stored);
				marked[0] = true;
			}
		});
		return marked[0];
	}

	/** Marks the session as committed, keeping what was stored for it in the meantime and a deletion. */
	public void markSessionAsCommitted(ExternalAnalysisSessionInfo session) throws StorageException {
		store.performWithLock(() -> {
			ExternalAnalysisSessionInfo stored = getSessionInfo(session.getSessionId()).orElse(session);
			if (stored.getState() != ExternalAnalysisSessionInfo.ESessionState.DELETED) {
				stored.setCommitted();
				setSessionInfo(stored.getSessionId(), stored);
			}
		});
	}

	/** Returns the committed sessions whose integration is not yet scheduled. */
	public List<ExternalAnalysisSessionInfo> getUnscheduledCommittedSessions() throws StorageException {
		List<ExternalAnalysisSessionInfo> sessions = new ArrayList<>();
		for (String sessionId : getAllSessionIds()) {
			getSessionInfo(sessionId).filter(
					session -> session.getState() == ExternalAnalysisSessionInfo.ESessionState.COMMITTED)
					.ifPresent(sessions::add);
		}
		return sessions;
	}

	/** Deletes the data and the commit mapping stored for the commit. */
	public void deleteCommit(CommitDescriptor commit) throws StorageException {
		String commitKey = commit.toServiceCallFormat();
		store.performWithLock(() -> {
			store.removeByPrefix((DATA_PREFIX + commitKey + ":").getBytes(StandardCharsets.UTF_8));
			store.removeWithString(COMMIT_PREFIX + commitKey);
		});
	}

	/** Marks the session as deleted, so it can no longer be used. */
	public void deleteSession(String sessionId) throws StorageException {
		store.performWithLock(() -> {
			Optional<ExternalAnalysisSessionInfo> session = getSessionInfo(sessionId);
			if (session.isPresent()) {
				session.get().setState(ExternalAnalysisSessionInfo.ESessionState.DELETED);
				setSessionInfo(sessionId, session.get());
			}
		});
	}

	/** Removes the session and its data after its data has been integrated. */
	public void removeIntegratedSession(ExternalAnalysisSessionInfo session) throws StorageException {
		deleteCommit(session.getCommit());
		store.removeWithString(SESSION_PREFIX + session.getSessionId());
	}

	/** Adds each of the infos as a separate upload to the session. */
	public void insertImportInfos(ExternalAnalysisSessionInfo session, List<ExternalAnalysisImportInfos> infos)
			throws StorageException {
		store.performWithLock(() -> {
			int next = getImportInfos(session.getCommit()).size();
			PairList<String, byte[]> entries = new PairList<>();
			long maxSize = 0;
			for (ExternalAnalysisImportInfos info : infos) {
				byte[] bytes = StorageUtils.serialize(info);
				maxSize = Math.max(maxSize, bytes.length);
				entries.add(makeDataKey(session.getCommit(), next++), bytes);
			}
			store.putWithStrings(entries);
			ExternalAnalysisSessionInfo stored = getSessionInfo(session.getSessionId()).orElse(session);
			stored.updateMaxReportSize(maxSize);
			session.updateMaxReportSize(maxSize);
			setSessionInfo(stored.getSessionId(), stored);
		});
	}

	/** Merges the infos into one upload and adds it to the session. */
	public void insertAndMergeImportInfos(ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> infos) throws StorageException {
		ExternalAnalysisImportInfos merged = new ExternalAnalysisImportInfos();
		infos.forEach(info -> info.getInfos().forEach(merged::addInfo));
		insertImportInfos(session, List.of(merged));
	}

	/** Returns all data uploaded into the session at the commit, in upload order. */
	public List<ExternalAnalysisImportInfos> getImportInfos(CommitDescriptor commit) throws StorageException {
		List<ExternalAnalysisImportInfos> result = new ArrayList<>();
		for (int i = 0;; i++) {
			byte[] value = store.getWithString(makeDataKey(commit, i));
			if (value == null) {
				return result;
			}
			result.add(StorageUtils.deserialize(value));
		}
	}

	private static String makeDataKey(CommitDescriptor commit, int index) {
		return DATA_PREFIX + commit.toServiceCallFormat() + ":" + index;
	}
}
