package com.melnevo.index.backup.write;

import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maintenance trigger that writes the backup export whose ID is the job parameter, and records the outcome in the
 * {@link BackupExportStatusIndex}.
 */
public class BackupExportTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		String backupId = jobDescriptor.getParameter();
		BackupExportStatusIndex statusIndex = indexLayer.openGlobalIndex(BackupExportStatusIndex.class);
		BackupExportStatus status = statusIndex.getValue(backupId);
		if (status == null) {
			LOGGER.error("No status found for backup export " + backupId);
			return;
		}
		status.setInProgress("Writing backup");
		statusIndex.setValue(backupId, status);

		String target = status.getBackupExportOptions().getBackupTarget();
		try (OutputStream outputStream = openTarget(target)) {
			new BackupWriter(indexLayer, status).write(outputStream);
			status.setSuccess("Backup written to " + target);
		} catch (IOException | StorageException | RuntimeException e) {
			LOGGER.error("Backup export " + backupId + " failed: " + e.getMessage(), e);
			status.setFailure("Backup export failed: " + e.getMessage());
		}
		statusIndex.setValue(backupId, status);
	}

	/** Opens the stream to the target, a file in the temporary file index or a file path. */
	private OutputStream openTarget(String target) throws IOException, StorageException {
		URI uri = toUri(target);
		if (uri != null && TemporaryFileIndexBackupTarget.isTemporaryFileURI(uri)) {
			return indexLayer.openGlobalIndex(TemporaryFileIndex.class)
					.writeFile(TemporaryFileIndexBackupTarget.getFileName(uri));
		}
		File file;
		if (uri != null && "file".equals(uri.getScheme())) {
			file = new File(uri);
		} else {
			file = new File(target);
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Could not create directory " + parent);
		}
		return new FileOutputStream(file);
	}

	/** Parses the target as URI, <code>null</code> if it is none (e.g. a Windows path). */
	private static URI toUri(String target) {
		try {
			return URI.create(target);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
