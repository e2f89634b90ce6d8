/*
 * Returns the newest backup jobs of one kind, with each subclass supplying all stored ID and
 * status pairs from its own index. Each pair becomes a BackupJobSummary, and the results are
 * ordered by start time, newest first.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.backup.BackupStatusBase;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service to retrieve information about recent backups.
 */
public abstract class BackupSummaryServiceBase<T extends BackupStatusBase> extends ApiBase {

	private static final int MAX_RESULTS = 10;

	/**
	 * Get summaries of the last 10 backups. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(
			summary = "Get the complete backup summary",
			description = "Get the summary of the 10 most recent backups.",
			tags = "Backup")
	@PublicApi(since = EMelnevoVersion.VERSION_6_1_0)
	public List<BackupJobSummary> getSummary() throws StorageException {
		// Every entry is converted before sorting, then the list is cut to MAX_RESULTS; for
		// example, 15 entries started at times 1 to 15 yield those started at 15 down to 6.
		return getAllEntries().stream()
				.map(storeEntry -> new BackupJobSummary(storeEntry.getFirst(), storeEntry.getSecond()))
				.sorted(Comparator.<BackupJobSummary>comparingLong(BackupJobSummary::getStartTimestamp).reversed())
				.limit(MAX_RESULTS)
				.collect(Collectors.toList());
	}

	/**
	 * @return All entries in the index for this specific backup summary implementation.
	 */
	protected abstract PairList<String, T> getAllEntries() throws StorageException;
}
