/*
 * Writes a backup of the global data and every project to the file path given as the job
 * parameter. This only happens when the raw storage provider offers snapshot backups; otherwise it
 * just logs an error. The export status is created just for this call and is never stored, so the
 * outcome shows only in the log.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;

/**
 * Maintenance trigger that stores a snapshot of the global data and all projects at the target given as job
 * parameter. Runs only on storage systems with the {@link ISnapshotBackupCapability}.
 */
public class StorageSnapshotExportTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// Nothing is written without the capability, and no exception signals it.
		if (indexLayer.getRawStorageSystemProvider().getCapability(ISnapshotBackupCapability.class).isEmpty()) {
			LOGGER.error("The storage system in use does not support snapshot backups.");
			return;
		}
		String target = jobDescriptor.getParameter();
		BackupExportOptions options = new BackupExportOptions().setExportGlobalData(true).setBackupTarget(target);
		// Adds every primary public project ID, so the snapshot covers all projects instead of a
		// chosen subset.
		indexLayer.openGlobalIndex(ProjectIndex.class).getAllPrimaryPublicProjectIds()
				.forEach(options::addIncludedProject);
		// The target is always taken as a plain file path, with no tempfile or URI handling.
		File file = new File(target);
		try (OutputStream outputStream = new FileOutputStream(file)) {
			new BackupWriter(indexLayer, new BackupExportStatus(options)).write(outputStream);
			LOGGER.info("Stored storage snapshot at " + file.getAbsolutePath());
		} catch (IOException e) {
			LOGGER.error("Could not store storage snapshot at " + target + ": " + e.getMessage(), e);
		}
	}
}
