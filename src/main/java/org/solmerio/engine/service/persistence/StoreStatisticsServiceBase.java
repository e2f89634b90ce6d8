package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.index.statistics.StatisticsCollectingCallback;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Common functionality for store statistics services. */
public abstract class StoreStatisticsServiceBase extends ApiBase {

	/**
	 * This method provides textual output to get a feeling for the sizes and composition of stores. Output is produced
	 * in a CSV format.
	 */
	protected String getStoreSizeStatistics(SchemaAwareStorageSystem storageSystem) throws StorageException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		writer.println("Name;" + StatisticsCollectingCallback.CSV_HEADER);
		for (String storeName : CollectionUtils.sort(storageSystem.getSchema().getEntryNames())) {
			StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
			IStore store = storageSystem.openStore(storeName);

			store.scan(new byte[0], callback);
			writer.println(storeName + ";" + callback.toCsvString());
		}

		writer.close();

		return stringWriter.toString();
	}
}
