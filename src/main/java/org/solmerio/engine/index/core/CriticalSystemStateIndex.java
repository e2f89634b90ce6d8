package org.solmerio.engine.index.core;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Index, which holds critical system states. */
@Index(name = "critical-system-state", options = { EStorageOption.COMPRESSED })
public class CriticalSystemStateIndex implements IGlobalIndex {

	/** Name of the stored global status */
	private static final String KEY = "status";

	// All state lives under the single key "status", so at most one critical status is stored at a
	// time.
	private final SerializationBasedValueIndex<CriticalSystemStatus> delegate;

	/** Constructor */
	public CriticalSystemStateIndex(IStore store) {
		delegate = new SerializationBasedValueIndex<>(store);
	}

	/** Sets the status */
	public void setStatus(CriticalSystemStatus status) throws StorageException {
		// This replaces any status stored before.
		delegate.setValue(KEY, status);
	}

	/** Clears the status. */
	public void clearStatus() throws StorageException {
		delegate.removeValue(KEY);
	}

	/** Returns the current status */
	public CriticalSystemStatus getStatus() throws StorageException {
		return delegate.getValue(KEY);
	}

	/**
	 * Status values which can indicate a critical system state.
	 */
	@IndexValueClass
	public enum ECriticalSystemStatusType {
		/**
		 * The message embeds an HTML link, so it is shown correctly only where it is rendered as
		 * HTML.
		 */
		OUT_OF_MEMORY(
				"Out of Memory. Please refer to the <a href=\"https://docs.example/troubleshooting/#memory-related-problems\">memory troubleshooting</a> section in the documentation.");

		private final String message;

		private ECriticalSystemStatusType(String message) {
			this.message = message;
		}

		/** Returns the message to show */
		public String getMessage() {
			return message;
		}
	}

	/** The stored system status */
	@IndexValueClass
	public static class CriticalSystemStatus implements Serializable {

		/**
		 * Statuses are stored in serialized form. Changing this ID or the fields makes statuses
		 * that are already stored unreadable.
		 */
		private static final long serialVersionUID = 1L;

		private final ECriticalSystemStatusType statusType;

		/** Private Constructor */
		private CriticalSystemStatus(ECriticalSystemStatusType statusType) {
			this.statusType = statusType;
		}

		/** Returns the status type */
		public ECriticalSystemStatusType getStatusType() {
			return statusType;
		}

		/** Creates an OOM status */
		public static CriticalSystemStatus createOutOfMemoryStatus() {
			return new CriticalSystemStatus(ECriticalSystemStatusType.OUT_OF_MEMORY);
		}

	}

}
