package com.melnevo.index.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.read.BackupImportTrigger;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.backup.write.BackupExportTrigger;
import com.melnevo.index.event_announcement.EventAnnouncement;
import com.melnevo.index.event_announcement.EventAnnouncementIndex;
import com.melnevo.service.admin.backup.BackupImportService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/** Tests the backup export and import jobs. */
class BackupExportImportTest {

	private static final EventAnnouncement EVENT = new EventAnnouncement("event", "2030-01-01T10:00",
			"2030-01-02T10:00", "UTC", "Webinar", "Learn more", "https://localhost/event");

	/** A backup written by the export job and imported by the import job brings the global data back. */
	@Test
	void importOfExportedBackupRestoresGlobalData() throws Exception {
		IndexLayer source = createIndexLayer();
		source.openGlobalIndex(EventAnnouncementIndex.class).storeEventAnnouncement(EVENT);
		BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
				.setBackupTarget(TemporaryFileIndexBackupTarget.buildURI("backup").toString());
		source.openGlobalIndex(BackupExportStatusIndex.class).setValue("backup",
				new BackupExportStatus(exportOptions));
		runTrigger(new BackupExportTrigger(), source, "backup");
		assertEquals(EBackupStatus.SUCCESS,
				source.openGlobalIndex(BackupExportStatusIndex.class).getValue("backup").getStatus());
		byte[] backup;
		try (InputStream in = source.openGlobalIndex(TemporaryFileIndex.class).readFile("backup")) {
			backup = in.readAllBytes();
		}

		IndexLayer target = createIndexLayer();
		BackupImportStatus status = importBackup(target, backup);
		assertEquals(EBackupStatus.SUCCESS, status.getStatus(), status.getStatusMessage());
		assertEquals(List.of(EVENT), target.openGlobalIndex(EventAnnouncementIndex.class).getEventAnnouncements());
		// the uploaded copy is deleted after the import
		assertEquals(List.of(), target.openGlobalIndex(TemporaryFileIndex.class).listFiles());
	}

	/** An upload that is no backup fails the import and imports nothing. */
	@Test
	void brokenBackupFailsImport() throws Exception {
		IndexLayer target = createIndexLayer();
		BackupImportStatus status = importBackup(target, "no zip".getBytes(StandardCharsets.UTF_8));
		assertEquals(EBackupStatus.FAILURE, status.getStatus());
		assertNull(target.openGlobalIndex(EventAnnouncementIndex.class).getValue(EVENT.eventId()));
	}

	/** Imports the backup through the import service and runs the scheduled import job. */
	private static BackupImportStatus importBackup(IndexLayer target, byte[] backup) throws Exception {
		String importId = BackupImportService.importBackup(target,
				new BackupImportOptions().setImportGlobalData(true), null, List.of(backup),
				ByteArrayInputStream::new);
		runTrigger(new BackupImportTrigger(), target, importId);
		return target.openGlobalIndex(BackupImportStatusIndex.class).getValue(importId);
	}

	/** Runs the maintenance trigger with the given job parameter. */
	private static void runTrigger(MaintenanceTriggerBase trigger, IndexLayer indexLayer, String parameter)
			throws Exception {
		trigger.init(new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, trigger.getClass(), null, parameter, "test"),
				indexLayer, new LocalLockProvider(), new InstanceConfiguration(), null);
		trigger.execute();
	}

	/** Creates an in-memory index layer whose global storage holds the indexes the backup jobs use. */
	private static IndexLayer createIndexLayer() throws Exception {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		IndexSchema.builder().updateProjectEntries(List.of(ProjectIndex.class, GlobalAnalysisProgressIndex.class,
				TemporaryFileIndex.class, BackupExportStatusIndex.class, BackupImportStatusIndex.class,
				EventAnnouncementIndex.class)).build().save(indexLayer.openRawGlobalStorageSystem());
		return indexLayer;
	}
}
