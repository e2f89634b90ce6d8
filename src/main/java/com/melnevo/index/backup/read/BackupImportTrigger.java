/*
 * Runs the import whose backup ID is the job parameter. It loads the stored import status, marks
 * it in progress and saves it, then reads every import URI in order through one BackupReader that
 * records progress in that status. Uploaded temporary copies can be deleted after they are read.
 * The final status is always written back to the index, whether the import succeeded or failed.
 */
package com.melnevo.index.backup.read;

import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Maintenance trigger that imports the backups of the import whose ID is the job parameter, and records the outcome
 * in the {@link BackupImportStatusIndex}.
 */
public class BackupImportTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		String backupId = jobDescriptor.getParameter();
		BackupImportStatusIndex statusIndex = indexLayer.openGlobalIndex(BackupImportStatusIndex.class);
		BackupImportStatus status = statusIndex.getValue(backupId);
		if (status == null) {
			LOGGER.error("No status found for backup import " + backupId);
			return;
		}
		BackupImportOptions options = status.getBackupImportOptions();
		// Saving here, before the long read begins, makes the in-progress state visible in the
		// index while the import runs.
		status.setInProgress("Importing backup");
		statusIndex.setValue(backupId, status);

		// One reader serves all URIs, so the progress of every project from every archive ends up
		// in the same status list.
		BackupReader reader = new BackupReader(new BackupReadingParameters(options, indexLayer,
				FileSystemUtils.getTmpDir(), lockProvider, instanceConfiguration), status);
		try {
			for (URI uri : options.getImportUris()) {
				try (InputStream inputStream = openSource(uri)) {
					reader.read(inputStream);
				}
				// Deletion runs only after the stream is closed and the read returned normally.
				// deleteSource removes only temporary-file URIs, so plain files and other URLs are
				// never deleted.
				if (options.isDeleteAfterImport()) {
					deleteSource(uri);
				}
			}
			// BackupReader records a broken archive by setting FAILURE on the status instead of
			// throwing, so this check keeps such a failure from being overwritten by success.
			if (status.getStatus() != EBackupStatus.FAILURE) {
				status.setSuccess("Imported " + status.getImportedProjects().size() + " projects.");
			}
		} catch (IOException | StorageException | RuntimeException e) {
			LOGGER.error("Backup import " + backupId + " failed: " + e.getMessage(), e);
			status.setFailure("Backup import failed: " + e.getMessage());
		}
		// Runs after both the success path and the catch block, so a failed import is persisted
		// too.
		statusIndex.setValue(backupId, status);
	}

	/** Opens a backup from the temporary file index or a file. */
	private InputStream openSource(URI uri) throws IOException, StorageException {
		if (TemporaryFileIndexBackupTarget.isTemporaryFileURI(uri)) {
			return indexLayer.openGlobalIndex(TemporaryFileIndex.class)
					.readFile(TemporaryFileIndexBackupTarget.getFileName(uri));
		}
		// A URI without a scheme, such as "backups/a.zip", is opened as a plain file path.
		if (uri.getScheme() == null) {
			return new FileInputStream(uri.getPath());
		}
		if ("file".equals(uri.getScheme())) {
			return new FileInputStream(new File(uri));
		}
		return uri.toURL().openStream();
	}

	/** Deletes an uploaded temporary copy. */
	private void deleteSource(URI uri) throws StorageException {
		if (TemporaryFileIndexBackupTarget.isTemporaryFileURI(uri)) {
			indexLayer.openGlobalIndex(TemporaryFileIndex.class)
					.deleteFile(TemporaryFileIndexBackupTarget.getFileName(uri));
		}
	}
}
