package org.solmerio.engine.index.run.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.run.progress.branch_analysis_state.BranchAnalysisStateBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.util.XXHashUtils;
import org.solmerio.engine.persistence.index.collections.DurableCollectionIndexBase;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the index that saves analysis progress, analysis state, branch analysis states and
 * pre-announcements.
 */
public abstract class AnalysisProgressIndexBase extends DurableCollectionIndexBase implements IRollbackableIndex {

	/** Index name */
	public static final String INDEX_NAME = "analysis-progress";

	/**
	 * All keys share one store, so the prefixes keep branch states and pre-announcement sets apart
	 * from the fixed keys, and scans by prefix find only their own group.
	 */
	private static final String PROGRESS_KEY = "progress";
	private static final String ANALYSIS_STATE_KEY = "state";
	private static final String BRANCH_ANALYSIS_STATE_KEY_PREFIX = "bas#";
	private static final String ANALYSIS_STATE_ETAG_KEY = "etag";
	private static final String ANALYSIS_STATE_ETAG_SALT_KEY = "etag-seed";

	/** Namespace dedicated to pre-announcements. */
	private static final String PRE_ANNOUNCEMENTS_KEY_PREFIX = "pre-announcements-";

	protected AnalysisProgressIndexBase(IStore store) {
		super(store);
	}

	/** Obtain the progress information. */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		// A null result is turned into an empty list, so callers never see null when no progress
		// was stored.
		List<RevisionAnalysisProgress> progress = StorageUtils.deserialize(store.getWithString(PROGRESS_KEY));
		return CollectionUtils.emptyIfNull(progress);
	}

	/**
	 * Update the progress information and ETag. The ETag is a hash of the {@code newestLogEntryRepresentation}
	 * (representing the current state of the relevant Git log), a stored salt and the
	 * {@link RevisionAnalysisProgress} list.
	 */
	public void setProgress(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation)
			throws StorageException {
		// Copying into an ArrayList makes the stored value a concrete list, whatever list type the
		// caller passed.
		store.putWithString(PROGRESS_KEY, StorageUtils.serialize(new ArrayList<>(progress)));

		// The ETag input is the log representation, then the salt, then commit and work done for
		// each entry in list order. Reordering the list therefore changes the ETag.
		StringBuilder builder = new StringBuilder(newestLogEntryRepresentation);
		builder.append(getETagSalt());
		for (RevisionAnalysisProgress analysisProgress : progress) {
			builder.append(analysisProgress.getCommit().toString()).append(analysisProgress.getWorkDone());
		}
		// Long.toHexString drops leading zeros, so the ETag varies in length. A hash of 255 gives
		// "ff"; a negative hash gives 16 digits.
		String etag = Long.toHexString(XXHashUtils.xxhash64(builder.toString()));
		store.putWithString(ANALYSIS_STATE_ETAG_KEY, StringUtils.stringToBytes(etag));
	}

	/**
	 * The salt is created on first use and then stored, so equal inputs give equal ETags until the
	 * next rollback replaces it.
	 */
	private String getETagSalt() throws StorageException {
		byte[] salt = store.getWithString(ANALYSIS_STATE_ETAG_SALT_KEY);
		if (salt == null) {
			salt = updateETagSalt();
		}
		return StringUtils.bytesToString(salt);
	}

	private byte[] updateETagSalt() throws StorageException {
		// A new 20-character random salt changes the ETag even when progress and log are
		// unchanged.
		byte[] salt = StringUtils.stringToBytes(StringUtils.randomString(20));
		store.putWithString(ANALYSIS_STATE_ETAG_SALT_KEY, salt);
		return salt;
	}

	/** Get the analysis state. */
	public EAnalysisState getAnalysisState() throws StorageException {
		byte[] value = store.getWithString(ANALYSIS_STATE_KEY);
		if (value == null || value.length < 1) {
			return EAnalysisState.INITIAL_ANALYSIS;
		} else {
			// The first byte is read as an enum ordinal. Reordering or inserting EAnalysisState
			// constants changes the meaning of already stored values.
			return EAnalysisState.values()[value[0]];
		}
	}

	/** Get the {@code ETag} for the analysis state. */
	public String getAnalysisStateEtag() throws StorageException {
		byte[] value = store.getWithString(ANALYSIS_STATE_ETAG_KEY);
		// Callers get an empty string rather than null before any progress has been set.
		return StringUtils.emptyIfNull(StringUtils.bytesToString(value));
	}

	/** Set the analysis state. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		// This single ordinal byte must match what getAnalysisState reads as value[0].
		store.putWithString(ANALYSIS_STATE_KEY, new byte[] { (byte) state.ordinal() });
	}

	/** Store new branch analysis state. */
	public <T extends BranchAnalysisStateBase<?>> void storeBranchAnalysisState(String branchName, T state)
			throws StorageException {
		// The key is the prefix plus the branch name, so a later call for the same branch
		// overwrites the earlier state.
		store.putWithString(BRANCH_ANALYSIS_STATE_KEY_PREFIX + branchName, StorageUtils.serialize(state));
	}

	/** Load all branch analysis states. */
	public <T extends BranchAnalysisStateBase<?>> Map<String, T> loadAllBranchAnalysisStates()
			throws StorageException {
		Map<String, T> result = new HashMap<>();
		// Exceptions thrown inside the scan callback are kept and rethrown by throwCaughtException
		// after the scan. Without that call they would be lost.
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				String branchName = StringUtils.stripPrefix(StringUtils.bytesToString(key), BRANCH_ANALYSIS_STATE_KEY_PREFIX);
				// Cast is ok, value was serialized from T previously
				@SuppressWarnings("unchecked")
				T state = (T) StorageUtils.deserialize(value);
				result.put(branchName, state);
			}
		};
		store.scan(BRANCH_ANALYSIS_STATE_KEY_PREFIX, callback);
		callback.throwCaughtException();
		return result;
	}

	/** Create durable set containing pre-announced commits for given triggerName. */
	public DurableSet<CommitDescriptor> createDurablePreAnnouncementSet(String triggerName) throws StorageException {
		return createLocalDurableSet(PRE_ANNOUNCEMENTS_KEY_PREFIX + triggerName);
	}

	/**
	 * Load the durable sets of pre-announcements already stored in the storage, mapped by their trigger name.
	 */
	public Map<String, DurableSet<CommitDescriptor>> loadPreAnnouncements() throws StorageException {
		// Collecting into a Set gives each trigger name once, even when several keys map to the
		// same name.
		Set<String> triggerNames = StorageUtils
				.listKeysStartingWith(StringUtils.stringToBytes(PRE_ANNOUNCEMENTS_KEY_PREFIX), store)
				.stream()
				.map(StringUtils::bytesToString)
				.map(key -> StringUtils.stripPrefix(key, PRE_ANNOUNCEMENTS_KEY_PREFIX))
				.collect(Collectors.toSet());

		Map<String, DurableSet<CommitDescriptor>> schedulingPreAnnouncementsByTriggerName = new HashMap<>();
		for (String triggerName : triggerNames) {
			schedulingPreAnnouncementsByTriggerName.put(triggerName,
					createDurablePreAnnouncementSet(triggerName));
		}

		return schedulingPreAnnouncementsByTriggerName;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// If any branch is rolled back to timestamp 0, the whole project restarts from initial
		// analysis.
		if (timestampByBranch.containsValue(0L)) {
			setAnalysisState(EAnalysisState.INITIAL_ANALYSIS);
		} else {
			setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(getAnalysisState()));
		}
		// Salt has to be reset, otherwise ETag does not change
		updateETagSalt();
	}
}
