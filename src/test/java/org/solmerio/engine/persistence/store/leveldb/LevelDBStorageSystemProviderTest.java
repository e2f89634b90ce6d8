/*
 * Checks the LevelDB engine through its provider, and skips instead of failing when the native
 * library cannot load. One test writes, deletes and scans across close and reopen, including a key
 * with a 0xFF byte that shows the ordering of keys. The other checks that stores within a system
 * and systems whose names share a prefix never see each other's keys, and that removing a store or
 * a system deletes only its own data.
 */
package org.solmerio.engine.persistence.store.leveldb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.abort;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Tests the LevelDB engine through {@link LevelDBStorageSystemProvider}, where its native library loads. */
class LevelDBStorageSystemProviderTest {

	@TempDir
	File dir;

	@Test
	void writesReadsScansAndDeletesAlsoAfterReopen() throws Exception {
		LevelDBStorageSystemProvider provider = open();
		IStore store = provider.openStorageSystem("system").openStore("store");
		store.put(bytes("a/1"), bytes("one"));
		// A raw 0xFF byte is not valid UTF-8, so this key is built as bytes rather than with
		// bytes().
		store.put(new byte[] { 'a', '/', (byte) 0xFF }, bytes("two"));
		store.put(bytes("b/1"), bytes("three"));
		store.remove(bytes("b/1"));
		provider.close();

		provider = open();
		store = provider.openStorageSystem("system").openStore("store");
		// The binary key is read back exactly as written.
		assertArrayEquals(bytes("two"), store.get(new byte[] { 'a', '/', (byte) 0xFF }));
		assertNull(store.get(bytes("b/1")));
		// Unsigned order puts 0xFF after '1'.
		assertEquals(List.of("a/1", "a/\uFFFD"), scanKeys(store, bytes("a/")));

		store.removeByPrefix(bytes("a/"));
		store.put(bytes("c"), bytes("four"));
		provider.close();

		provider = open();
		// Only the key written after the prefix delete survives the reopen.
		assertEquals(List.of("c"), scanKeys(provider.openStorageSystem("system").openStore("store"), new byte[0]));
		provider.close();
	}

	@Test
	void storesAndSystemsKeepTheirKeysApart() throws Exception {
		LevelDBStorageSystemProvider provider = open();
		try {
			IStorageSystem system = provider.openStorageSystem("a");
			// The same key goes into two stores of system "a" and into store "s" of system "ab".
			system.openStore("s").put(bytes("k"), bytes("v"));
			system.openStore("s2").put(bytes("k"), bytes("v"));
			provider.openStorageSystem("ab").openStore("s").put(bytes("k"), bytes("v"));

			// Only one "k" appears, so keys from "s2" and from system "ab" do not leak into this
			// store.
			assertEquals(List.of("k"), scanKeys(system.openStore("s"), new byte[0]));
			system.removeStore("s");
			// A removed store reopens empty while its sibling keeps its data.
			assertNull(system.openStore("s").get(bytes("k")));
			assertArrayEquals(bytes("v"), system.openStore("s2").get(bytes("k")));

			provider.removeStorageSystem("a");
			// Removing system "a" also empties its remaining store "s2", while "ab" is untouched.
			assertNull(provider.openStorageSystem("a").openStore("s2").get(bytes("k")));
			assertArrayEquals(bytes("v"), provider.openStorageSystem("ab").openStore("s").get(bytes("k")));
		} finally {
			provider.close();
		}
	}

	/** Opens the provider on the test directory, or skips the test if the native library does not load. */
	private LevelDBStorageSystemProvider open() throws StorageException {
		try {
			return new LevelDBStorageSystemProvider(dir, 1);
		} catch (LinkageError e) {
			// abort throws, so the test is reported as aborted rather than failed; its generic
			// return type lets it stand in a return statement.
			return abort("LevelDB native library not available: " + e);
		}
	}

	/** Returns the keys that start with the prefix, as strings. */
	private static List<String> scanKeys(IStore store, byte[] prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		store.scanKeys(prefix, (key, value) -> keys.add(new String(key, StandardCharsets.UTF_8)));
		return keys;
	}

	private static byte[] bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}
}
