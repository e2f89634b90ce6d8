/*
 * Stores the serialized parse log entries of one project in a key-value store, one key per path,
 * commit and line number, plus a running entry count under a separate size key in the same
 * keyspace. persistLogEntries serializes a batch and then, under a named store lock, works out how
 * many of its keys are new and writes the entries together with the updated count. The read
 * methods scan by key prefix, skip the size key and deserialize each value. Entries that share a
 * path, commit and line number share a key, so a later write replaces the earlier entry instead of
 * adding one.
 */
package com.melnevo.index.parse_log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores parse log information for a single project.
 */
@Index(name = ParseLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { ParseLogEntry.class })
public class ParseLogIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "parse-log";

	// Joins path, commit and line number into keys such as "path;#;commit;#;line", and ends the
	// prefix used for per-file lookups.
	private static final String KEY_SEPARATOR = ";#;";

	/** Used to store the size of this index at the specified key. */
	private static final String SIZE_KEY = "size";

	// Byte form of the size key, compared with each scanned key so that the count is never
	// returned as an entry.
	private static final byte[] SIZE_KEY_BYTES = StringUtils.stringToBytes(ParseLogIndex.SIZE_KEY);

	// Name of the lock around the read-modify-write of the count; without it two concurrent
	// batches could read the same count and one increment would be lost.
	private static final String INSERT_LOCK = "insert";

	/** Constructor used by factory. */
	public ParseLogIndex(IStore store) {
		super(store);
	}

	/** Returns the number of parse log entries stored inside this index. */
	public int getNumberOfEntries() throws StorageException {
		// A missing value means nothing has been persisted yet, so the count is 0.
		byte[] value = store.getWithString(ParseLogIndex.SIZE_KEY);
		if (value == null) {
			return 0;
		}

		return ByteArrayUtils.byteArrayToInt(value);
	}

	/** Persists parse log entries. */
	public void persistLogEntries(List<ParseLogEntry> entries) throws StorageException {
		// An empty batch returns before taking the lock, so the size key is not rewritten.
		if (entries.isEmpty()) {
			return;
		}

		PairList<String, byte[]> keysValues = new PairList<>();
		for (ParseLogEntry entry : entries) {
			keysValues.add(makeKey(entry), StorageUtils.serialize(entry));
		}

		Lock lock = store.obtainLock(ParseLogIndex.INSERT_LOCK);
		lock.lock();
		try {
			// Duplicate keys within the batch collapse to one, because they land on the same store
			// key; for example, three entries where two share a key give two distinct keys.
			List<String> distinctKeys = new ArrayList<>(new LinkedHashSet<>(keysValues.extractFirstList()));
			// Keys that already hold a value are replaced rather than added, so they are
			// subtracted; with two distinct keys of which one is stored already, the count grows
			// by 1.
			int existing = Math
					.toIntExact(store.getWithStrings(distinctKeys).stream().filter(Objects::nonNull).count());
			int numberOfEntries = getNumberOfEntries() + distinctKeys.size() - existing;
			// The new count goes into the same batch as the entries, so both are written by a
			// single put while the lock is held.
			keysValues.add(ParseLogIndex.SIZE_KEY, ByteArrayUtils.intToByteArray(numberOfEntries));
			store.putWithStrings(keysValues);
		} finally {
			lock.unlock();
		}
	}

	private static String makeKey(ParseLogEntry entry) {
		return entry.getUniformPath() + ParseLogIndex.KEY_SEPARATOR
				+ entry.getCommit().toServiceCallFormat() + ParseLogIndex.KEY_SEPARATOR + entry.getLineNumber();
	}

	/** Returns all parse log entries of the given file. */
	public List<ParseLogEntry> getParseLogEntries(String uniformPath, CommitDescriptor commit)
			throws StorageException {
		// The trailing separator stops one commit's text from matching a longer commit string that
		// begins with it.
		return getAllWithKeyPrefix(uniformPath + ParseLogIndex.KEY_SEPARATOR
				+ commit.toServiceCallFormat() + ParseLogIndex.KEY_SEPARATOR);
	}

	/** Returns all parse log entries. */
	public List<ParseLogEntry> getAllParseLogEntries() throws StorageException {
		// An empty prefix matches every key, including the size key that the callback filters out.
		return getAllWithKeyPrefix("");
	}

	private List<ParseLogEntry> getAllWithKeyPrefix(String prefix) throws StorageException {
		List<ParseLogEntry> result = new ArrayList<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				if (!Arrays.equals(ParseLogIndex.SIZE_KEY_BYTES, key)) {
					result.add(StorageUtils.deserialize(value));
				}
			}
		};

		// The callback stores any storage exception raised while deserializing, and the next call
		// rethrows it after the scan has finished.
		store.scan(prefix, callback);
		callback.throwCaughtException();

		return result;
	}
}
