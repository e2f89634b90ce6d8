package org.solmerio.engine.service.persistence;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Common functionality for services that export stores of a storage system to a directory. Each store is written
 * to a file {@value #STORE_FILE_EXTENSION} named after the (URL-encoded) store name, holding the number of entries
 * followed by the length-prefixed key and value of each entry. {@link StoreImportServiceBase} reads these files.
 */
public abstract class StoreExportServiceBase extends ApiBase {

	/** Extension of the files that hold an exported store. */
	public static final String STORE_FILE_EXTENSION = ".store";

	/**
	 * Exports the given stores (all stores of the storage system's schema if none are given) into files in the
	 * given directory and returns a summary.
	 */
	protected String exportStores(String storeDirectory, Set<String> stores, SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		File directory = new File(storeDirectory);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new StorageException("Could not create directory " + directory);
		}
		Collection<String> storeNames = stores;
		if (CollectionUtils.isNullOrEmpty(stores)) {
			storeNames = storageSystem.getSchema().getEntryNames();
		}
		int entryCount = 0;
		for (String storeName : CollectionUtils.sort(storeNames)) {
			PairList<byte[], byte[]> entries = new PairList<>();
			storageSystem.openStore(storeName).scan(new byte[0], entries::add);
			writeStoreFile(new File(directory, URLEncoder.encode(storeName, StandardCharsets.UTF_8)
					+ STORE_FILE_EXTENSION), entries);
			entryCount += entries.size();
		}
		return "Exported " + storeNames.size() + " stores with " + entryCount + " entries to "
				+ directory.getAbsolutePath();
	}

	/** Writes the entries to the given file. */
	private static void writeStoreFile(File file, PairList<byte[], byte[]> entries) throws StorageException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeInt(entries.size());
			for (int i = 0; i < entries.size(); i++) {
				writeBytes(out, entries.getFirst(i));
				writeBytes(out, entries.getSecond(i));
			}
		} catch (IOException e) {
			throw new StorageException("Could not write store file " + file, e);
		}
	}

	/** Writes the length-prefixed bytes. */
	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}
}
