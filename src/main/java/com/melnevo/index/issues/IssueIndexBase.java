package com.melnevo.index.issues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the indexes holding the current state of the issues (or specification items) imported by the
 * connectors of a project. Issues are stored under their internal ID ("connectorId|externalId"); the time of the
 * last change imported by a connector is kept per connector.
 */
public abstract class IssueIndexBase<T extends MelnevoIssue> implements IProjectIndex {

	/**
	 * Key prefix of the last change timestamps. Internal IDs never start with the separator, as connector IDs must
	 * not be empty.
	 */
	private static final String LAST_CHANGE_KEY_PREFIX = MelnevoIssueId.SEPARATOR + "last-change"
			+ MelnevoIssueId.SEPARATOR;

	/** The issues by internal ID. */
	private final SerializationBasedValueIndex<T> issues;

	/** The last change timestamps by key prefix and connector ID. */
	private final SerializationBasedValueIndex<Long> lastChanges;

	protected IssueIndexBase(IStore store) {
		issues = new SerializationBasedValueIndex<>(store) {
			@Override
			protected boolean isHiddenKey(String key) {
				return key.startsWith(LAST_CHANGE_KEY_PREFIX);
			}
		};
		lastChanges = new SerializationBasedValueIndex<>(store);
	}

	/** Returns the issue with the given ID or <code>null</code>. */
	public T getIssue(MelnevoIssueId id) throws StorageException {
		return issues.getValue(id.getInternalId());
	}

	/** Returns the issue with the given internal ID or <code>null</code>. */
	public T getIssueForInternalId(String internalId) throws StorageException {
		return issues.getValue(internalId);
	}

	/** Returns the issues with the given IDs, index for index (<code>null</code> for unknown IDs). */
	public List<T> getIssues(List<MelnevoIssueId> ids) throws StorageException {
		List<String> internalIds = new ArrayList<>(ids.size());
		for (MelnevoIssueId id : ids) {
			internalIds.add(id.getInternalId());
		}
		return issues.getValues(internalIds);
	}

	/** Returns the issues with the given internal IDs, index for index (<code>null</code> for unknown IDs). */
	public List<T> getIssuesForInternalIds(List<String> internalIds) throws StorageException {
		return issues.getValues(internalIds);
	}

	/** Returns all issues, ordered by internal ID. */
	public List<T> getAllIssues() throws StorageException {
		return issues.getAllEntries().extractSecondList();
	}

	/** Returns the IDs of all issues. */
	public List<MelnevoIssueId> getAllKeys() throws StorageException {
		List<MelnevoIssueId> ids = new ArrayList<>();
		for (String key : issues.getAllKeys()) {
			ids.add(MelnevoIssueId.fromInternalId(key));
		}
		return ids;
	}

	/** Returns the internal IDs of all issues. */
	public List<String> getAllKeysAsString() throws StorageException {
		return issues.getAllKeys();
	}

	/**
	 * Returns the IDs of the issues of the connector whose external ID starts with the given prefix (ignoring case).
	 */
	public List<MelnevoIssueId> getAllKeysStartingWith(String connectorId, String externalIdPrefix)
			throws StorageException {
		String lowerCasePrefix = externalIdPrefix.toLowerCase(Locale.ROOT);
		List<MelnevoIssueId> ids = new ArrayList<>();
		for (String key : issues.getEntriesStartingWith(connectorId + MelnevoIssueId.SEPARATOR).extractFirstList()) {
			MelnevoIssueId id = MelnevoIssueId.fromInternalId(key);
			if (id.getConnectorId().equals(connectorId)
					&& id.getExternalId().toLowerCase(Locale.ROOT).startsWith(lowerCasePrefix)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** Returns the IDs of all connectors that have issues or a recorded change in this index. */
	public List<String> getAllConnectorIds() throws StorageException {
		Set<String> connectorIds = new LinkedHashSet<>();
		for (String key : issues.getAllKeys()) {
			connectorIds.add(MelnevoIssueId.fromInternalId(key).getConnectorId());
		}
		for (String key : lastChanges.getEntriesStartingWith(LAST_CHANGE_KEY_PREFIX).extractFirstList()) {
			connectorIds.add(key.substring(LAST_CHANGE_KEY_PREFIX.length()));
		}
		return new ArrayList<>(connectorIds);
	}

	/** Stores the given issues under their internal IDs, replacing those stored before. */
	public void setIssues(Collection<T> newIssues) throws StorageException {
		Map<String, T> issuesById = new HashMap<>();
		for (T issue : newIssues) {
			issuesById.put(issue.getId().getInternalId(), issue);
		}
		issues.setValues(issuesById);
	}

	/** Returns the time of the last change imported by the connector, empty if none was recorded. */
	public OptionalLong getLastChange(String connectorId) throws StorageException {
		Long timestamp = lastChanges.getValue(LAST_CHANGE_KEY_PREFIX + connectorId);
		if (timestamp == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(timestamp);
	}

	/** Records the time of the last change imported by the connector. */
	public void setLastChange(String connectorId, long timestamp) throws StorageException {
		lastChanges.setValue(LAST_CHANGE_KEY_PREFIX + connectorId, timestamp);
	}
}
