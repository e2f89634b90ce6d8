package com.melnevo.index.backup.read;

import java.io.File;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * What a {@link BackupReader} needs to import backups.
 *
 * @param options               the import options
 * @param indexLayer            the index layer to import into
 * @param temporaryDirectory    directory for temporary files
 * @param lockProvider          provides the lock that keeps imports from running concurrently
 * @param instanceConfiguration the configuration of this instance
 */
public record BackupReadingParameters(BackupImportOptions options, IndexLayer indexLayer, File temporaryDirectory,
		ILockProvider lockProvider, InstanceConfiguration instanceConfiguration) {
}
