/*
 * Lets administrators check whether the storage system offers snapshot backups and schedule one.
 * Triggering requires that capability and a non-empty target. It then logs the attempt and
 * schedules a StorageSnapshotExportTrigger maintenance job carrying the target URI. The browser is
 * redirected to the system page instead of waiting for the snapshot.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.snapshot.StorageSnapshotExportTrigger;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service used to store a full Melnevo data and index snapshot.
 */
@Path("api/storage-snapshot")
public class StorageSnapshotBackupService extends ApiBase implements SnapshotBackupServiceApi {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public boolean isSnapshotBackupSupported() {
		// Support is decided solely by whether the raw storage provider exposes
		// ISnapshotBackupCapability.
		return serviceInfo
				.getIndexLayer()
				.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.isPresent();
	}

	@Override
	public Response triggerSnapshotBackup(String targetUri) throws StorageException {
		// The capability itself is not used here; the lookup only rejects unsupported storage with
		// 400, before the target is checked.
		serviceInfo
				.getIndexLayer()
				.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.orElseThrow(() -> new BadRequestException("Storage system does not support snapshot backups!"));
		if (StringUtils.isEmpty(targetUri)) {
			throw new BadRequestException("Missing target URI for storage snapshot backup!");
		}

		// The snapshot runs in the worker, so this call neither waits for nor reports its outcome.
		LOGGER.warn("Attemption to store a storage snapshot at " + targetUri + ". " +
				"Please check the worker log for progress and possible errors.");

		// The target URI is passed to the trigger unchanged, and the reason text records the full
		// name of the requesting user.
		SchedulerCommunicator.scheduleMaintenanceTrigger(StorageSnapshotExportTrigger.class,
				targetUri,
				"Scheduled by service call via user " + getUser().getFullName(),
				getIndexLayer());

		String urlPrefix = serviceInfo.getServerConfiguration().getUrlPrefix();

		// Answers with 303 See Other pointing to system.html under the configured URL prefix.
		return Response
				.seeOther(URI.create(HttpRequestUtils.getRedirectLocation("system.html", urlPrefix)))
				.build();
	}
}
