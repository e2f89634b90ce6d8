package org.solmerio.engine.index.project;

import static org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus.ERROR;
import static org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus.HEALTHY;
import static org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus.INIT;
import static org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus.UNKNOWN;
import static org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus.WARNING;
import static org.solmerio.engine.persistence.index.schema.EStorageOption.COMMIT_ISOLATED;
import static org.solmerio.engine.persistence.index.schema.EStorageOption.COMPRESSED;
import static org.solmerio.engine.persistence.index.schema.EStorageOption.NO_ROLLBACK;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index keeping track of the state of {@link IProjectConnector} instances.
 */
@Index(name = ProjectConnectorStatusIndex.BASE_NAME, options = { COMPRESSED, NO_ROLLBACK, COMMIT_ISOLATED })
public class ProjectConnectorStatusIndex implements IProjectIndex {

	/**
	 * Encode the forbidden status updates, indexed by the status to be overwritten,
	 * containing sets of the statuses that cannot overwrite the respective status.
	 */
	private static final Map<EConnectorStatus, Set<EConnectorStatus>> PROHIBITED_OVERRIDES = Map.of(WARNING,
			Set.of(HEALTHY, UNKNOWN), ERROR, Set.of(HEALTHY, UNKNOWN, WARNING));

	/** The base name of this index. */
	public static final String BASE_NAME = "connector-status";

	// Values are keyed by connector identifier, so each connector has at most one stored status.
	private final SerializationBasedValueIndex<ProjectConnectorStatus> delegate;

	// Kept so that storeConnectorStatus can run its read-check-write sequence under the store
	// lock.
	private final IStore store;

	public ProjectConnectorStatusIndex(IStore store) {
		this.store = store;
		this.delegate = new SerializationBasedValueIndex<>(store);
	}

	/**
	 * Stores the latest status of a connector.
	 * 
	 * This operation is not lock-protected. Multiple writers could override each
	 * other's most recent statuses.
	 * 
	 */
	public void setStatus(ProjectConnectorStatus status) throws StorageException {
		// Writes unconditionally and replaces any earlier entry for the same identifier. The
		// priority rules in storeConnectorStatus are not applied here.
		delegate.setValue(status.getConnectorIdentifier(), status);
	}

	/**
	 * Retrieves the latest status of a specific connector.
	 */
	public ProjectConnectorStatus getStatus(String connectorId) throws StorageException {
		// Callers in this class treat a null result as "no status stored yet".
		return delegate.getValue(connectorId);
	}

	/**
	 * Retrieves all statuses known by the index.
	 */
	public List<ProjectConnectorStatus> getAllStatuses() throws StorageException {
		// Returns one entry per stored connector, in no particular order.
		return delegate.getAllEntries().extractSecondList();
	}

	/**
	 * Helper method to correctly store the latest success time for all callers.
	 * Callers should always call this method when storing the current status
	 * instead of interacting with the index directly.
	 * 
	 * @param connectionIdentifier
	 *            the identifier of the connection this status is for
	 * @param newStatus
	 *            the new status
	 * @param message
	 *            the status's message
	 */
	public void storeConnectorStatus(String connectionIdentifier, EConnectorStatus newStatus, String message)
			throws StorageException {

		// The read, the priority check and the write run as one locked action. Otherwise two
		// callers could both pass the check against the same old status.
		store.performWithLock(() -> {
			ProjectConnectorStatus oldProjectConnectorStatus = getStatus(connectionIdentifier);

			// never allow lower status priority to override higher status on general updates
			if (newStatus != INIT && oldProjectConnectorStatus != null) {
				// With old WARNING, a new HEALTHY or UNKNOWN is dropped. With old ERROR, a new
				// HEALTHY, UNKNOWN or WARNING is dropped. An ERROR after ERROR is still stored,
				// which refreshes lastAttempt and the message.
				EConnectorStatus oldStatus = oldProjectConnectorStatus.getStatus();
				// HEALTHY, INIT and UNKNOWN have no map entry, so any new status may replace them.
				Set<EConnectorStatus> nonOverridableStatuses = PROHIBITED_OVERRIDES.get(oldStatus);
				if (nonOverridableStatuses != null && nonOverridableStatuses.contains(newStatus)) {
					// A rejected update is discarded completely, so even lastAttempt keeps its old
					// value.
					return;
				}
			}

			// On HEALTHY this single value becomes both lastSuccess and lastAttempt.
			long now = Instant.now().toEpochMilli();

			// reuse the old success timestamp on non-success statuses
			Long lastSuccess = now;
			if (newStatus != ProjectConnectorStatus.EConnectorStatus.HEALTHY) {
				// Carries over the previous success time, which may itself be null.
				lastSuccess = oldProjectConnectorStatus == null ? null : oldProjectConnectorStatus.getLastSuccess();
			}

			// The message is stored as errorMessage for every status, including HEALTHY.
			ProjectConnectorStatus connectorStatus = new ProjectConnectorStatus(connectionIdentifier, newStatus,
					lastSuccess, now, message);

			setStatus(connectorStatus);
		});
	}

}
