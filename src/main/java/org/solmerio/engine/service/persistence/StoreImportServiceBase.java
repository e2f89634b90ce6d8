package org.solmerio.engine.service.persistence;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Common functionality for services that import stores from a directory written by {@link StoreExportServiceBase}.
 * Each imported store replaces the content of the store of the same name.
 */
public abstract class StoreImportServiceBase extends ApiBase {

	/** Imports all store files of the given directory into the storage system and returns a summary. */
	protected String importStores(String storeDirectory, SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		File directory = new File(storeDirectory);
		File[] storeFiles = directory
				.listFiles(file -> file.isFile() && file.getName().endsWith(StoreExportServiceBase.STORE_FILE_EXTENSION));
		if (storeFiles == null) {
			throw new StorageException("Not a readable directory: " + directory);
		}
		int entryCount = 0;
		for (File storeFile : storeFiles) {
			String storeName = URLDecoder.decode(
					StringUtils.removeEnd(storeFile.getName(), StoreExportServiceBase.STORE_FILE_EXTENSION),
					StandardCharsets.UTF_8);
			PairList<byte[], byte[]> entries = readStoreFile(storeFile);
			IStore store = storageSystem.openStore(storeName);
			StorageUtils.clearStore(store);
			if (!entries.isEmpty()) {
				store.put(entries);
			}
			entryCount += entries.size();
		}
		return "Imported " + storeFiles.length + " stores with " + entryCount + " entries from "
				+ directory.getAbsolutePath();
	}

	/** Reads the entries of the given store file. */
	private static PairList<byte[], byte[]> readStoreFile(File file) throws StorageException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			int size = in.readInt();
			PairList<byte[], byte[]> entries = new PairList<>();
			for (int i = 0; i < size; i++) {
				entries.add(readBytes(in), readBytes(in));
			}
			return entries;
		} catch (IOException e) {
			throw new StorageException("Could not read store file " + file, e);
		}
	}

	/** Reads length-prefixed bytes. */
	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}
}
