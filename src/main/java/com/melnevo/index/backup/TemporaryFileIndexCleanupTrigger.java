package com.melnevo.index.backup;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A maintenance trigger that deletes the temporary files older than {@link #MAX_FILE_AGE} from the
 * {@link TemporaryFileIndex}.
 */
public class TemporaryFileIndexCleanupTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Temporary files older than this are deleted. */
	private static final Duration MAX_FILE_AGE = Duration.ofDays(7);

	@Override
	public void execute() throws StorageException {
		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		long threshold = System.currentTimeMillis() - MAX_FILE_AGE.toMillis();
		for (TemporaryFileIndex.TemporaryFileDescriptor file : fileIndex.listFiles()) {
			if (file.getCreationTimestamp() < threshold) {
				LOGGER.info("Deleting outdated temporary file " + file.getName());
				fileIndex.deleteFile(file.getName());
			}
		}
	}
}
