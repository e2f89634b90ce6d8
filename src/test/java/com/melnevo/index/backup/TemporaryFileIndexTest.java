package com.melnevo.index.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Tests that temporary files are stored, read back and deleted through the {@link TemporaryFileIndex}. */
class TemporaryFileIndexTest {

	/**
	 * A file spanning several chunks exists only once its stream is closed, reads back unchanged and leaves nothing in
	 * the store when deleted.
	 */
	@Test
	void storesReadsAndDeletesFiles() throws StorageException, IOException {
		InMemoryStore store = new InMemoryStore();
		TemporaryFileIndex index = new TemporaryFileIndex(store);
		byte[] content = new byte[2 * 1024 * 1024 + 17];
		new Random(1).nextBytes(content);
		String fileName = index.getTemporaryFileName();

		try (OutputStream out = index.writeFile(fileName)) {
			out.write(content);
			assertFalse(index.fileExists(fileName));
		}

		assertTrue(index.fileExists(fileName));
		assertEquals(fileName, index.listFiles().get(0).getName());
		try (InputStream in = index.readFile(fileName)) {
			assertArrayEquals(content, in.readAllBytes());
		}

		index.deleteFile(fileName);
		assertFalse(index.fileExists(fileName));
		assertEquals(0, StorageUtils.keyCount(store));
	}
}
