package org.solmerio.engine.persistence.store.tsdb.util;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A simple implementation of a lock file that's used to make sure that only one process uses the directory at the given
 * time.
 * This works simply by locking the lock file which will work as long as the filesystem of the directory supports file
 * locking.
 */
public class DirectoryLock implements AutoCloseable {

	/** The default name of the lock file. */
	public static final String DEFAULT_LOCK_NAME = "LOCK";

	/** The message of the exception that is thrown if the lock file cannot be created in write mode. */
	@VisibleForTesting
	/* package */ static final String LOCKED_MESSAGE = "Could not create the lock file in write mode! "
			+ "Another process might currently hold the lock: ";

	/** The file that is locked by this. */
	private final File lockFile;

	/** The channel that's used to lock the file. */
	private final FileChannel channel;

	/** The lock of the file. */
	private final FileLock fileLock;

	/**
	 * Locks the given file by creating it and holding onto a write lock on the file until this is closed.
	 */
	public DirectoryLock(File lockFile) throws StorageException {
		this.lockFile = lockFile;
		// A directory with the lock file's name is rejected up front with its own message.
		// Otherwise the open below would fail and be reported as if another process held the lock.
		if (this.lockFile.isDirectory()) {
			throw new StorageException(
					"Can't create lock file, as a directory with that name already exists: " + lockFile.getAbsolutePath());
		}

		validateParentDirectory(lockFile);

		try {
			// CREATE without TRUNCATE reuses a lock file left behind by an earlier run. Only the
			// OS lock acquired below decides ownership, not whether the file exists.
			channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			// tryLock returns null when another process holds the lock. It throws
			// OverlappingFileLockException when this JVM already holds it, and both cases end in
			// the same message.
			FileLock lock = null;
			try {
				lock = channel.tryLock();
			} finally {
				if (lock == null) {
					channel.close();
				}
			}
			fileLock = lock;
			if (fileLock == null) {
				throw new StorageException(LOCKED_MESSAGE + lockFile.getAbsolutePath());
			}
		} catch (IOException | OverlappingFileLockException e) {
			throw new StorageException(LOCKED_MESSAGE + lockFile.getAbsolutePath(), e);
		}
	}

	/** Validates if parent directory exists and is a directory. */
	private static void validateParentDirectory(File lockFile) throws StorageException {
		if (!lockFile.getParentFile().exists()) {
			throw new StorageException("Parent directory '" + lockFile.getParentFile().getAbsolutePath()
					+ "' does not exist, cannot create lock file: " + lockFile.getAbsolutePath());
		}

		if (!lockFile.getParentFile().isDirectory()) {
			throw new StorageException("Parent '" + lockFile.getParentFile().getAbsolutePath()
					+ "' is not a directory, cannot create lock file: " + lockFile.getAbsolutePath());
		}
	}

	@Override
	public void close() throws StorageException {
		try {
			// The lock is released before the channel is closed because releasing needs an open
			// channel. The file is deleted only after both steps succeed.
			fileLock.release();
			channel.close();
			Files.delete(lockFile.toPath());
		} catch (IOException e) {
			throw new StorageException("Failed to release the lock file!", e);
		}
	}
}
