package com.melnevo.index.sap;

import com.melnevo.index.sap.SapSystemUpdate.EUpdateState;

import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The latest requested update of the ABAP projects of each SAP system, keyed by the id of its connection. */
@Index(name = SapSystemUpdateIndex.INDEX_NAME, valueClasses = SapSystemUpdate.class)
public class SapSystemUpdateIndex extends SerializationBasedValueIndex<SapSystemUpdate> implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "sap-system-updates";

	/** Constructor. */
	public SapSystemUpdateIndex(IStore store) {
		super(store);
	}

	/** Returns the id of the update of the connection that is still initiated or updating, if any. */
	public Optional<String> getUpdateId(String configurationId) throws StorageException {
		SapSystemUpdate update = getValue(configurationId);
		if (update == null || update.getState() == EUpdateState.DONE || update.getState() == EUpdateState.CANCELED
				|| update.getState() == EUpdateState.FAILED) {
			return Optional.empty();
		}
		return Optional.of(update.getUpdateId());
	}

	/** Registers a new initiated update of the connection and returns its id. */
	public String registerSapSystemUpdate(String configurationId) throws StorageException {
		String updateId = UUID.randomUUID().toString();
		setValue(configurationId, new SapSystemUpdate(updateId, EUpdateState.INITIATED, null));
		return updateId;
	}

	/** Returns the update of the connection with the given id, if it is the latest one. */
	public Optional<SapSystemUpdate> getUpdateState(String configurationId, String updateId)
			throws StorageException {
		SapSystemUpdate update = getValue(configurationId);
		if (update == null || !update.getUpdateId().equals(updateId)) {
			return Optional.empty();
		}
		return Optional.of(update);
	}

	/** Marks the update as updating until the projects analyzed the commit of the given time. */
	public void setStateToUpdating(String configurationId, String updateId, long commitTime) throws StorageException {
		if (getUpdateState(configurationId, updateId).isPresent()) {
			setValue(configurationId, new SapSystemUpdate(updateId, EUpdateState.UPDATING, commitTime));
		}
	}

	/** Marks the update as done. */
	public void setStateToDone(String configurationId, String updateId) throws StorageException {
		setState(configurationId, updateId, EUpdateState.DONE);
	}

	/** Marks the update as canceled. */
	public void setStateToCanceled(String configurationId, String updateId) throws StorageException {
		setState(configurationId, updateId, EUpdateState.CANCELED);
	}

	/** Marks the update of the connection that is still initiated or updating, if any, as failed. */
	public void setStateToFailed(String configurationId) throws StorageException {
		Optional<String> updateId = getUpdateId(configurationId);
		if (updateId.isPresent()) {
			setState(configurationId, updateId.get(), EUpdateState.FAILED);
		}
	}

	/** Sets the state of the update if it is the latest of the connection. */
	private void setState(String configurationId, String updateId, EUpdateState state) throws StorageException {
		Optional<SapSystemUpdate> update = getUpdateState(configurationId, updateId);
		if (update.isPresent()) {
			setValue(configurationId, update.get().withState(state));
		}
	}
}
