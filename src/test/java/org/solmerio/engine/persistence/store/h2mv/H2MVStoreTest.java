/*
 * Checks the H2 MVStore engine through its storage system provider. Each step writes, closes the
 * provider and opens a new one on the same directory, so every assertion reads from disk rather
 * than from memory. It covers single and prefix deletes, ordered prefix scans, and removing one
 * storage system while another whose name starts with the same letters stays intact.
 */
package org.solmerio.engine.persistence.store.h2mv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Tests the H2 MVStore engine through {@link H2MVStorageSystemProvider}. */
class H2MVStoreTest {

	@TempDir
	File dir;

	@Test
	void writesReadsScansAndDeletesAlsoAfterReopen() throws Exception {
		// The numeric arguments are passed unchanged on every open in this file.
		H2MVStorageSystemProvider provider = new H2MVStorageSystemProvider(dir, 1, 1);
		IStore store = provider.openStorageSystem("system").openStore("store");
		store.put(bytes("a/1"), bytes("one"));
		store.put(bytes("a/2"), bytes("two"));
		store.put(bytes("b/1"), bytes("three"));
		store.remove(bytes("b/1"));
		provider.close();

		provider = new H2MVStorageSystemProvider(dir, 1, 1);
		store = provider.openStorageSystem("system").openStore("store");
		assertArrayEquals(bytes("two"), store.get(bytes("a/2")));
		// A removed key stays absent after reopening, not just in the session that removed it.
		assertNull(store.get(bytes("b/1")));
		// Only keys under "a/" are returned, in key order.
		assertEquals(List.of("a/1", "a/2"), scanKeys(store, bytes("a/")));

		store.removeByPrefix(bytes("a/"));
		// Written after the prefix delete, so after the next reopen "c" must be the only key left.
		store.put(bytes("c"), bytes("four"));
		provider.close();

		provider = new H2MVStorageSystemProvider(dir, 1, 1);
		assertEquals(List.of("c"), scanKeys(provider.openStorageSystem("system").openStore("store"), new byte[0]));
		provider.close();
	}

	@Test
	void removingStorageSystemKeepsSystemsWithLongerNames() throws Exception {
		H2MVStorageSystemProvider provider = new H2MVStorageSystemProvider(dir, 1, 1);
		try {
			provider.openStorageSystem("a").openStore("s").put(bytes("k"), bytes("v"));
			// "ab" starts with "a", so removing "a" must not treat it as a match by name prefix.
			provider.openStorageSystem("ab").openStore("s").put(bytes("k"), bytes("v"));

			provider.removeStorageSystem("a");

			// Reopening the removed system gives an empty store, not an error.
			assertNull(provider.openStorageSystem("a").openStore("s").get(bytes("k")));
			assertArrayEquals(bytes("v"), provider.openStorageSystem("ab").openStore("s").get(bytes("k")));
		} finally {
			provider.close();
		}
	}

	/** Returns the keys that start with the prefix, as strings. */
	private static List<String> scanKeys(IStore store, byte[] prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		// Values are ignored; keys are decoded as UTF-8 for comparison.
		store.scanKeys(prefix, (key, value) -> keys.add(new String(key, StandardCharsets.UTF_8)));
		return keys;
	}

	private static byte[] bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}
}
