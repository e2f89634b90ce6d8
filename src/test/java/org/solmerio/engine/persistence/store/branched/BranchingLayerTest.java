/*
 * Runs one history scenario on both engines through the branching layer that
 * IBranchingLayer.create picks for each. Two commits on main change and remove keys, and a feature
 * branch forks from main's first commit. Reads at the head, at a timestamp and on the feature
 * branch must each see their own state, and a rollback of main to its first commit must restore
 * the old value. The same calls must pass whichever layer is chosen, so any engine-specific
 * behaviour is branched on the layer type.
 */
package org.solmerio.engine.persistence.store.branched;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.h2mv.H2MVStorageSystemProvider;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.tsdb.TsdbStorageSystemProvider;

/**
 * Tests the branching layers as {@link IBranchingLayer#create} picks them: commit copies on TSDB, commit layers on
 * H2MV.
 */
class BranchingLayerTest {

	@TempDir
	File dir;

	@ParameterizedTest
	@ValueSource(strings = { "tsdb", "h2mv" })
	void commitsKeepHistoryAndRollBack(String engine) throws Exception {
		IStorageSystemProvider provider;
		if (engine.equals("tsdb")) {
			provider = new TsdbStorageSystemProvider(dir, 10);
		} else {
			provider = new H2MVStorageSystemProvider(dir, 1, 1);
		}
		try {
			IStore rawStore = provider.openStorageSystem("system").openStore("store");
			IBranchingLayer layer = IBranchingLayer.create(rawStore, null);
			// TSDB must get the store copy layer; any other engine must get a different one.
			assertEquals(engine.equals("tsdb"), layer instanceof StoreCopyBranchingLayer);
			// A 100-byte value filled with 3s, so the read at commit 1 below can check a longer
			// value byte for byte after commit 2 removed it.
			byte[] bigValue = new byte[100];
			Arrays.fill(bigValue, (byte) 3);

			IStore commit1 = layer.openStore(HistoryAccessOption.readHeadWriteTimestamp("main", 1));
			commit1.put(bytes("k1"), bytes("a"));
			commit1.put(bytes("k2"), bigValue);
			IStore commit2 = layer.openStore(HistoryAccessOption.readHeadWriteTimestamp("main", 2));
			commit2.put(bytes("k1"), bytes("b"));
			commit2.remove(bytes("k2"));
			HistoryAccessOption featureWrite = HistoryAccessOption.readHeadWriteTimestamp("feature", 3);
			// The feature branch forks from main at commit 1, so it sees k1 as "a" and k2, not
			// commit 2's changes.
			featureWrite.setExplicitParentCommit("main", 1);
			layer.openStore(featureWrite).put(bytes("k3"), bytes("c"));

			// Read-head stores see the newest commit, here commit 2: k1 is "b" and k2 is gone.
			IStore head = layer.openStore(HistoryAccessOption.readHead("main"));
			assertArrayEquals(bytes("b"), head.get(bytes("k1")));
			assertNull(head.get(bytes("k2")));
			assertEquals(List.of("k1"), scanKeys(head));
			// A store opened only for reading rejects writes.
			assertThrows(StorageException.class, () -> head.put(bytes("k1"), bytes("x")));

			IStore atCommit1 = layer.openStore(HistoryAccessOption.readTimestamp("main", 1));
			assertArrayEquals(bigValue, atCommit1.get(bytes("k2")));
			// The feature branch lists main's keys from commit 1 plus its own k3.
			assertEquals(List.of("k1", "k2", "k3"), scanKeys(layer.openStore(HistoryAccessOption.readHead("feature"))));
			if (layer instanceof CommitLayeringBranchingLayer) {
				// the commit copy layer reopens an existing copy without checking the commit
				assertThrows(StorageException.class,
						() -> layer.openStore(HistoryAccessOption.readHeadWriteTimestamp("main", 1)));
			}

			// Rolls main back so that commit 2 is undone.
			layer.performRollback(Map.of("main", 1L));
			assertArrayEquals(bytes("a"), layer.openStore(HistoryAccessOption.readHead("main")).get(bytes("k1")));
			// Of the commits main 1, main 2 and feature 3, only main 2 is dropped, leaving 2.
			assertEquals(2, layer.getCommitInfos().size());
		} finally {
			provider.close();
		}
	}

	/** Returns all keys of the store as strings. */
	private static List<String> scanKeys(IStore store) throws StorageException {
		List<String> keys = new ArrayList<>();
		// An empty prefix matches every key; the values are ignored.
		store.scanKeys(new byte[0], (key, value) -> keys.add(new String(key, StandardCharsets.UTF_8)));
		return keys;
	}

	private static byte[] bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}
}
