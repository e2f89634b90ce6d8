/*
 * Builds a plain-text report of total bytes per storage system: one line for global storage, a
 * blank line, then an indented line for each primary project. Each total comes from scanning every
 * store named in that system's schema with one shared statistics callback and adding the key and
 * value byte counts.
 */
package org.solmerio.engine.service.persistence;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.statistics.StatisticsCollectingCallback;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Produces statistics about global and project store sizes. */
@Path("api/store-overview")
public class StoreSizeOverviewService extends ApiBase {

	/** Returns a textual description of global and project store sizes. */
	@GET
	@Operation(summary = "Get store size overview", description = "Returns a textual overview of the size of all stores", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String getStoreSizeOverview() throws StorageException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		writer.println("Global storage: " + formatByteCount(getStorageSystemSize(getGlobalStorageSystem())));
		writer.println();

		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		// Only primary public project IDs are listed, and each one opens its own storage system
		// below, so the cost of this request grows with the number of projects and stores.
		List<PublicProjectId> projects = projectIndex.getAllPrimaryPublicProjectIds();

		writer.println("Projects");
		for (PublicProjectId project : projects) {
			SchemaAwareStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(project);
			writer.println("   " + project + ": " + formatByteCount(getStorageSystemSize(projectStorageSystem)));
		}

		writer.close();

		return stringWriter.toString();
	}

	/** Formatting function for output */
	private static String formatByteCount(long bytes) {
		// Locale.US fixes the grouping separator whatever the server locale is; for example,
		// 1234567 becomes "1,234,567 bytes".
		return NumberFormat.getIntegerInstance(Locale.US).format(bytes) + " bytes";
	}

	/** Returns the size a storage system uses, measured in bytes. */
	private static long getStorageSystemSize(SchemaAwareStorageSystem storageSystem) throws StorageException {
		// A single callback for all stores lets its counters accumulate over the whole system,
		// unlike StoreStatisticsServiceBase, which uses a fresh callback for each store.
		StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
		for (String storeName : CollectionUtils.sort(storageSystem.getSchema().getEntryNames())) {
			IStore store = storageSystem.openStore(storeName);
			store.scan(new byte[0], callback);
		}

		// Example: stores holding 300 key bytes and 1,200 value bytes in total give 1,500.
		return callback.getKeySize() + callback.getValueSize();
	}
}
