package com.melnevo.index.backup.write;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.StorageStringAbbreviationIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes a backup as ZIP archive: a version entry, the global stores marked {@link EStorageOption#BACKUP} (if
 * global data is exported) and, per project, its configuration and its stores marked {@link EStorageOption#BACKUP}
 * (with the string abbreviations they may use). The data computed by analyses is not part of the backup: it is
 * computed again after the import. {@link BackupReader} reads the archive.
 */
public class BackupWriter {

	/** The index layer to read from. */
	private final IndexLayer indexLayer;

	/** The export options. */
	private final BackupExportOptions options;

	/** The status that receives log messages. */
	private final BackupExportStatus status;

	/** Constructor. */
	public BackupWriter(IndexLayer indexLayer, BackupExportStatus status) {
		this.indexLayer = indexLayer;
		this.options = status.getBackupExportOptions();
		this.status = status;
	}

	/** Writes the backup to the given stream (which is closed afterwards). */
	public void write(OutputStream outputStream) throws IOException, StorageException {
		try (ZipArchiveOutputStream zipStream = new ZipArchiveOutputStream(outputStream)) {
			writeVersionEntries(zipStream);
			if (options.isExportGlobalData()) {
				SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
				int count = writeStores(zipStream, BackupReader.GLOBAL_FOLDER, indexLayer.openRawGlobalStorageSystem(),
						getBackupStores(globalStorageSystem.getSchema()));
				status.addLog(ELogLevel.INFO, "Exported " + count + " global stores.");
			}
			for (PublicProjectId projectId : options.getAllIncludedProjects()) {
				writeProject(zipStream, indexLayer.resolveProject(projectId));
			}
		}
	}

	/** Writes the configuration and backup stores of the project. */
	private void writeProject(ZipArchiveOutputStream zipStream, ProjectInfo project)
			throws IOException, StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(project, indexLayer);
		if (!StringUtils.isEmpty(configuration.getAnalysisProfileName())) {
			// the stored configuration also embeds the named profile, but a configuration may only hold one of both
			configuration.setEmbeddedProfile(null);
		}
		String folder = BackupReader.PROJECTS_FOLDER + BackupReader.encodeName(
				configuration.getPrimaryPublicId().toString()) + "/";
		writeByteArrayToZipFile(zipStream,
				MelnevoVersionContainer.toJson(configuration, EProjectConfigurationVersion.CURRENT_VERSION)
						.getBytes(StandardCharsets.UTF_8),
				folder + BackupReader.CONFIGURATION_ENTRY);
		IndexSchema schema = indexLayer.openNonCommitResolvingProjectStorageSystem(project.getInternalId())
				.getSchema();
		int count = writeStores(zipStream, folder + BackupReader.STORES_FOLDER,
				indexLayer.openRawProjectStorageSystem(project.getInternalId()), getBackupStores(schema));
		status.addLog(ELogLevel.INFO,
				"Exported project " + configuration.getPrimaryPublicId() + " with " + count + " stores.");
	}

	/** Returns the names of the stores marked for backup, with the abbreviation store if any of them uses it. */
	private static List<String> getBackupStores(IndexSchema schema) {
		List<String> storeNames = new ArrayList<>();
		boolean usesAbbreviations = false;
		for (String storeName : CollectionUtils.sort(schema.getEntryNames())) {
			if (schema.isStoreUsingOption(storeName, EStorageOption.BACKUP)) {
				storeNames.add(storeName);
				usesAbbreviations |= schema.isStoreUsingOption(storeName, EStorageOption.ABBREVIATE_STRINGS);
			}
		}
		if (usesAbbreviations) {
			storeNames.add(0, StorageStringAbbreviationIndex.INDEX_NAME);
		}
		return storeNames;
	}

	/** Writes the given raw stores into the folder of the archive and returns their number. */
	private static int writeStores(ZipArchiveOutputStream zipStream, String folder, IStorageSystem storageSystem,
			List<String> storeNames) throws IOException, StorageException {
		for (String storeName : storeNames) {
			zipStream.putArchiveEntry(new ZipArchiveEntry(folder + BackupReader.encodeName(storeName)
					+ BackupReader.STORE_EXTENSION));
			DataOutputStream out = new DataOutputStream(zipStream);
			IOException[] writeError = new IOException[1];
			storageSystem.openStore(storeName).scan(new byte[0], (key, value) -> {
				if (writeError[0] != null) {
					return;
				}
				try {
					out.writeInt(key.length);
					out.write(key);
					out.writeInt(value.length);
					out.write(value);
				} catch (IOException e) {
					writeError[0] = e;
				}
			});
			if (writeError[0] != null) {
				throw writeError[0];
			}
			out.writeInt(BackupReader.END_OF_STORE);
			out.flush();
			zipStream.closeArchiveEntry();
		}
		return storeNames.size();
	}

	/** Writes the given bytes as entry with the given name. */
	public static void writeByteArrayToZipFile(ZipArchiveOutputStream zipStream, byte[] content, String entryName)
			throws IOException {
		zipStream.putArchiveEntry(new ZipArchiveEntry(entryName));
		zipStream.write(content);
		zipStream.closeArchiveEntry();
	}

	/** Writes the entry that records the version of the server that wrote the archive. */
	public static void writeVersionEntries(ZipArchiveOutputStream zipStream) throws IOException {
		writeByteArrayToZipFile(zipStream, EMelnevoVersion.CURRENT_VERSION.toString().getBytes(StandardCharsets.UTF_8),
				BackupReader.VERSION_ENTRY);
	}
}
