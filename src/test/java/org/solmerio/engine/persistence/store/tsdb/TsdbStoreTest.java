/*
 * Checks the TSDB storage engine through its provider. Data written in one provider session is
 * read back after reopening, including a 10,000-byte value and a batch put, with single and prefix
 * deletes and ordered prefix scans. Further tests cover sibling copies that are independent of
 * their source, the rejection of a second provider on a directory that is still open, and removing
 * one storage system while another whose name shares a prefix remains and stays listed in the
 * storage info.
 */
package org.solmerio.engine.persistence.store.tsdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICopyAndManagementCapability;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the TSDB storage engine through {@link TsdbStorageSystemProvider}. */
class TsdbStoreTest {

	@TempDir
	File dir;

	@Test
	void writesReadsScansAndDeletesAlsoAfterReopen() throws Exception {
		// A value of 10,000 bytes, far longer than the short string values, must come back
		// identical after the reopen.
		byte[] bigValue = new byte[10_000];
		Arrays.fill(bigValue, (byte) 7);

		TsdbStorageSystemProvider provider = new TsdbStorageSystemProvider(dir, 10);
		IStore store = provider.openStorageSystem("system").openStore("store");
		store.put(bytes("a/1"), bytes("one"));
		// The batch form of put takes key/value pairs, here a single pair.
		store.put(PairList.from(bytes("a/2"), bigValue));
		store.put(bytes("b/1"), bytes("three"));
		store.put(bytes("b/2"), bytes("four"));
		store.remove(bytes("b/2"));
		provider.close();

		provider = new TsdbStorageSystemProvider(dir, 10);
		store = provider.openStorageSystem("system").openStore("store");
		assertArrayEquals(bytes("one"), store.get(bytes("a/1")));
		assertArrayEquals(bigValue, store.get(bytes("a/2")));
		assertNull(store.get(bytes("b/2")));
		// The deleted "b/2" does not show up, and the "a/" keys come back in key order.
		assertEquals(List.of("a/1", "a/2"), scanKeys(store, "a/"));

		store.removeByPrefix(bytes("a/"));
		// An empty prefix scans everything, so only "b/1" remains after deleting the "a/" keys.
		assertEquals(List.of("b/1"), scanKeys(store, ""));
		provider.close();

		provider = new TsdbStorageSystemProvider(dir, 10);
		// The prefix delete also holds after another reopen.
		assertEquals(List.of("b/1"), scanKeys(provider.openStorageSystem("system").openStore("store"), ""));
		provider.close();
	}

	@Test
	void siblingCopyIsIndependentOfItsSource() throws Exception {
		TsdbStorageSystemProvider provider = new TsdbStorageSystemProvider(dir, 10);
		try {
			IStore store = provider.openStorageSystem("system").openStore("store");
			ICopyAndManagementCapability copies = store.getCapability(ICopyAndManagementCapability.class).get();
			copies.openSiblingStore("::main::1").put(bytes("k"), bytes("old"));

			// The copy must be a separate store: writing to it below must not change its source.
			copies.copyToSiblingStore("::main::1", "::main::2");
			copies.openSiblingStore("::main::2").put(bytes("k"), bytes("new"));

			assertArrayEquals(bytes("old"), copies.openSiblingStore("::main::1").get(bytes("k")));
			assertArrayEquals(bytes("new"), copies.openSiblingStore("::main::2").get(bytes("k")));
			// Copying onto a sibling that already exists is rejected.
			assertThrows(StorageException.class, () -> copies.copyToSiblingStore("::main::1", "::main::2"));
		} finally {
			provider.close();
		}
	}

	@Test
	void secondProviderOnSameDirectoryIsRejected() throws Exception {
		TsdbStorageSystemProvider provider = new TsdbStorageSystemProvider(dir, 10);
		try {
			// A second provider is refused while the first is still open on the same directory.
			assertThrows(StorageException.class, () -> new TsdbStorageSystemProvider(dir, 10));
		} finally {
			provider.close();
		}
		// Once the first provider is closed, the directory can be opened again.
		new TsdbStorageSystemProvider(dir, 10).close();
	}

	@Test
	void removedStorageSystemIsEmptyAndOthersStay() throws Exception {
		TsdbStorageSystemProvider provider = new TsdbStorageSystemProvider(dir, 10);
		try {
			provider.openStorageSystem("a").openStore("s").put(bytes("k"), bytes("v"));
			provider.openStorageSystem("ab").openStore("s").put(bytes("k"), bytes("v"));

			// "ab" starts with "a", so the removal must match system names exactly.
			provider.removeStorageSystem("a");

			assertNull(provider.openStorageSystem("a").openStore("s").get(bytes("k")));
			assertArrayEquals(bytes("v"), provider.openStorageSystem("ab").openStore("s").get(bytes("k")));
			// The storage info still lists the surviving store under "system/store".
			assertTrue(provider.getStorageInfo().contains("ab/s"));
		} finally {
			provider.close();
		}
	}

	/** Returns the keys that start with the prefix, as strings. */
	private static List<String> scanKeys(IStore store, String prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		// The prefix is encoded as UTF-8 bytes, and an empty prefix matches every key.
		store.scanKeys(bytes(prefix), (key, value) -> keys.add(new String(key, StandardCharsets.UTF_8)));
		return keys;
	}

	private static byte[] bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}
}
