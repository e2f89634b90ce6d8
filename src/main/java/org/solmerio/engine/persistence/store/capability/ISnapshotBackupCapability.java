package org.solmerio.engine.persistence.store.capability;

/** Capability interface implemented by storage systems that support snapshot backups. */
public interface ISnapshotBackupCapability extends IStorageSystemCapability {
	// pure marker interface
}
