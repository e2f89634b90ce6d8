package org.solmerio.engine.index.core;

import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Wrapper around {@link StringIndex} to provide convenience methods for storing or retrieving triggers.
 */
@Index(name = TriggerIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class TriggerIndex implements IProjectIndex {

	/**
	 * Prefix of keys used to store post revision triggers. This is filtered in normal
	 * {@link StringIndex} use to ensure that only actual triggers are returned.
	 */
	private static final String POSTREVISION_TRIGGER_LIST_KEY_PREFIX = "##post-revision-triggers##";

	/** The name of this index. */
	public static final String INDEX_NAME = "trigger";

	/** Underlying {@link StringIndex} storage. */
	private final StringIndex delegate;

	/**
	 * Backend persistence layer. Stored in addition to {@link #delegate} (which contains however a reference to the same
	 * instance) to access non standard meta data information.
	 */
	private final ConvenientStore store;

	/** Constructor. */
	public TriggerIndex(IStore store) {
		this.store = new ConvenientStore(store);
		// Both this index and the post-revision trigger lists write into the same underlying
		// store.
		delegate = new StringIndex(store) {
			@Override
			protected boolean isHiddenKey(String key) {
				// Keys of the post-revision trigger lists are hidden from the delegate, so its
				// views of the entries yield only plain trigger descriptions.
				return super.isHiddenKey(key) || key.startsWith(POSTREVISION_TRIGGER_LIST_KEY_PREFIX);
			}
		};
	}

	/** Retrieve list of trigger classes, that should run after a revision at the specified state. */
	public HashSet<Class<? extends PostRevisionAnalysisTriggerBase>> getPostRevisionAnalysisTriggers(
			EAnalysisState analysisState) throws StorageException {
		// Read through the raw store because the value is a serialized set of classes, not a
		// string.
		byte[] result = store.getWithString(createPostRevisionAnalysisStateKey(analysisState));
		// A missing key yields a new mutable empty set, so callers may add to it directly.
		if (result == null) {
			return new HashSet<>();
		}
		return StorageUtils.deserialize(result);
	}

	/**
	 * Add a post revision class that should run after a revision at the specified state. Previously added classes remain
	 * untouched.
	 */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState,
			Class<? extends PostRevisionAnalysisTriggerBase> postRevisionTriggerClass) throws StorageException {
		HashSet<Class<? extends PostRevisionAnalysisTriggerBase>> triggers = getPostRevisionAnalysisTriggers(
				analysisState);
		// Set semantics: adding a class that is already present changes nothing, but the set is
		// still written back.
		triggers.add(postRevisionTriggerClass);
		store.putWithString(createPostRevisionAnalysisStateKey(analysisState), StorageUtils.serialize(triggers));
	}

	/** Creates a key based on the provided state. */
	private static String createPostRevisionAnalysisStateKey(EAnalysisState analysisState) {
		// One entry per analysis state: the prefix followed by the state's toString().
		return POSTREVISION_TRIGGER_LIST_KEY_PREFIX + analysisState.toString();
	}

	/** Deletes all triggers. */
	public void removeAllTriggers() throws StorageException {
		delegate.removeAllEntries();
	}

	/** Stores all triggers. */
	public void setTriggers(PairList<String, String> triggerDescriptions) throws StorageException {
		delegate.setValues(triggerDescriptions);
	}

	/** Returns all triggers. */
	public PairList<String, String> getAllTriggers() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Returns the list of all trigger names. */
	public List<String> getAllTriggerNames() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Returns a trigger description or null if the name is not found. */
	public String getTrigger(String triggerName) throws StorageException {
		return delegate.getValue(triggerName);
	}

	/** Returns trigger descriptions or null if names are not found. */
	public List<String> getTriggers(List<String> triggerNames) throws StorageException {
		return delegate.getValues(triggerNames);
	}

	/** Stores a trigger description. */
	public void setTrigger(String triggerName, String triggerDescription) throws StorageException {
		delegate.setValue(triggerName, triggerDescription);
	}

	/** Removes a trigger description. */
	public void removeTrigger(String triggerName) throws StorageException {
		delegate.removeValue(triggerName);
	}
}
