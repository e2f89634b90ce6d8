package com.melnevo.index.backup.read;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.StorageStringAbbreviationIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Reads backups written by {@link BackupWriter}: creates the projects from their configurations (or finds existing
 * ones) and restores their backed-up stores, and imports the global stores if requested.
 */
public class BackupReader {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Entry holding the version of the server that wrote the backup. */
	public static final String VERSION_ENTRY = "melnevo-version.txt";

	/** Folder of the global stores. */
	public static final String GLOBAL_FOLDER = "global/";

	/** Folder of the projects, each in a sub-folder named after its primary public ID. */
	public static final String PROJECTS_FOLDER = "projects/";

	/** Entry of a project's configuration inside its folder. */
	public static final String CONFIGURATION_ENTRY = "configuration.json";

	/** Folder of a project's stores inside its folder. */
	public static final String STORES_FOLDER = "stores/";

	/** Extension of store entries. */
	public static final String STORE_EXTENSION = ".store";

	/** Marks the end of a store's entries. */
	public static final int END_OF_STORE = -1;

	/** Number of entries written to a store at once. */
	private static final int BATCH_SIZE = 1000;

	/** Name of the lock that keeps imports from running concurrently. */
	private static final String IMPORT_LOCK = "backup-import";

	/** The parameters. */
	private final BackupReadingParameters parameters;

	/** The status that receives the progress. */
	private final BackupImportStatus status;

	/** The project whose entries are being read. */
	private BackupImportStatus.ImportProgress currentProject;

	/** The raw storage of the current project, <code>null</code> if its data is skipped. */
	private IStorageSystem currentProjectStorage;

	/** The schema of the current project's storage. */
	private IndexSchema currentProjectSchema;

	/** Constructor. */
	public BackupReader(BackupReadingParameters parameters, BackupImportStatus status) {
		this.parameters = parameters;
		this.status = status;
	}

	/** Imports the backup from the stream and returns the status of the import. */
	public static BackupImportStatus importBackupData(InputStream inputStream, BackupReadingParameters parameters)
			throws StorageException {
		BackupImportStatus status = new BackupImportStatus(parameters.options());
		new BackupReader(parameters, status).read(inputStream);
		if (status.getStatus() != com.melnevo.index.backup.EBackupStatus.FAILURE) {
			status.setSuccess("Imported " + status.getImportedProjects().size() + " projects.");
		}
		return status;
	}

	/**
	 * Reads one backup archive into the status. A broken archive marks the whole import as failed, a project that
	 * cannot be created marks only that project as failed.
	 */
	public void read(InputStream inputStream) throws StorageException {
		Lock lock = parameters.lockProvider().obtainLock(IMPORT_LOCK);
		lock.lock();
		try (ZipArchiveInputStream zipStream = new ZipArchiveInputStream(inputStream)) {
			ZipArchiveEntry entry;
			boolean versionFound = false;
			while ((entry = zipStream.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					versionFound |= entry.getName().equals(VERSION_ENTRY);
					readEntry(entry.getName(), zipStream);
				}
			}
			finishProject();
			if (!versionFound) {
				status.setFailure("Not a backup: the entry " + VERSION_ENTRY + " is missing.");
				return;
			}
			if (parameters.options().isEnableShadowMode()) {
				enableShadowMode();
			}
		} catch (IOException e) {
			LOGGER.error("Could not read backup: " + e.getMessage(), e);
			if (currentProject != null) {
				currentProject.setFailure("Backup is incomplete: " + e.getMessage());
			}
			currentProject = null;
			currentProjectStorage = null;
			currentProjectSchema = null;
			status.setFailure("Could not read backup: " + e.getMessage());
		} finally {
			lock.unlock();
		}
	}

	/** Reads a single entry. */
	private void readEntry(String name, InputStream inputStream) throws IOException, StorageException {
		if (name.equals(VERSION_ENTRY)) {
			status.addLog(ELogLevel.INFO, "Backup written by version "
					+ new String(FileSystemUtils.readStreamBinary(inputStream), StandardCharsets.UTF_8));
		} else if (name.startsWith(GLOBAL_FOLDER) && name.endsWith(STORE_EXTENSION)) {
			if (parameters.options().isImportGlobalData()) {
				readGlobalStore(getStoreName(name), inputStream);
			}
		} else if (name.startsWith(PROJECTS_FOLDER) && name.endsWith("/" + CONFIGURATION_ENTRY)) {
			finishProject();
			startProject(FileSystemUtils.readStreamBinary(inputStream));
		} else if (name.startsWith(PROJECTS_FOLDER) && name.endsWith(STORE_EXTENSION)) {
			if (currentProjectStorage != null) {
				readProjectStore(getStoreName(name), inputStream);
			}
		} else {
			status.addLog(ELogLevel.WARN, "Ignoring unknown backup entry " + name);
		}
	}

	/** Imports a global store, adding its entries to the existing ones. */
	private void readGlobalStore(String storeName, InputStream inputStream) throws IOException, StorageException {
		IndexLayer indexLayer = parameters.indexLayer();
		if (indexLayer.openGlobalStorageSystem().getSchema().getEntry(storeName) == null) {
			status.addLog(ELogLevel.WARN, "Skipping global store " + storeName + " unknown to this version.");
			readEntries(inputStream, null);
			return;
		}
		readEntries(inputStream, indexLayer.openRawGlobalStorageSystem().openStore(storeName));
	}

	/** Creates or finds the project of the given configuration. */
	private void startProject(byte[] configurationJson) throws StorageException {
		ProjectConfiguration configuration;
		try {
			configuration = MelnevoVersionContainer.fromJson(configurationJson, ProjectConfiguration.class,
					EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
		} catch (MigrationException e) {
			status.addLog(ELogLevel.ERROR, "Skipping project with invalid configuration: " + e.getMessage());
			return;
		}
		PublicProjectId projectId = configuration.getPrimaryPublicId();
		currentProject = status.startProject(projectId);
		IndexLayer indexLayer = parameters.indexLayer();
		boolean exists = indexLayer.openProjectIndex().tryResolveProject(projectId).isPresent();
		try {
			if (parameters.options().isCreateProjects()) {
				if (exists) {
					currentProject.setFailure("Project " + projectId + " already exists.");
					return;
				}
				new ProjectCreator(indexLayer, Optional.empty(),
						ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(configuration,
								!parameters.options().isSkipValidation(), true);
				currentProject.addLog(ELogLevel.INFO, "Created project " + projectId);
			} else if (!exists) {
				currentProject.setFailure("Project " + projectId + " does not exist and project creation is off.");
				return;
			}
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			currentProject.setFailure("Could not create project " + projectId + ": " + e.getMessage());
			return;
		}
		var internalId = indexLayer.resolveToInternalProjectId(projectId);
		currentProjectStorage = indexLayer.openRawProjectStorageSystem(internalId);
		currentProjectSchema = indexLayer.openNonCommitResolvingProjectStorageSystem(internalId).getSchema();
	}

	/** Replaces the project's store with the entries of the backup. */
	private void readProjectStore(String storeName, InputStream inputStream) throws IOException, StorageException {
		if (!storeName.equals(StorageStringAbbreviationIndex.INDEX_NAME)
				&& currentProjectSchema.getEntry(storeName) == null) {
			currentProject.addLog(ELogLevel.WARN, "Skipping store " + storeName + " unknown to this version.");
			readEntries(inputStream, null);
			return;
		}
		IStore store = currentProjectStorage.openStore(storeName);
		StorageUtils.clearStore(store);
		readEntries(inputStream, store);
	}

	/** Marks the current project as imported. */
	private void finishProject() {
		if (currentProject != null && currentProjectStorage != null) {
			currentProject.setSuccess("Imported project " + currentProject.getProject());
		}
		currentProject = null;
		currentProjectStorage = null;
		currentProjectSchema = null;
	}

	/** Reads the entries of a store and puts them into the store (or skips them if the store is null). */
	private static void readEntries(InputStream inputStream, IStore store) throws IOException, StorageException {
		DataInputStream in = new DataInputStream(inputStream);
		PairList<byte[], byte[]> batch = new PairList<>();
		int keyLength;
		while ((keyLength = in.readInt()) != END_OF_STORE) {
			byte[] key = readBytes(in, keyLength);
			byte[] value = readBytes(in, in.readInt());
			if (store != null) {
				batch.add(key, value);
				if (batch.size() >= BATCH_SIZE) {
					store.put(batch);
					batch = new PairList<>();
				}
			}
		}
		if (store != null && !batch.isEmpty()) {
			store.put(batch);
		}
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new EOFException("Invalid length " + length + " in store entry");
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/** Enables shadow mode, so the imported instance sends no notifications. */
	private void enableShadowMode() throws StorageException {
		ShadowModeOption option = new ShadowModeOption();
		option.enabled = true;
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				ShadowModeOption.OPTION_ID, null, option,
				IndexUtils.openServerOptionIndex(parameters.indexLayer().openGlobalStorageSystem()));
		status.addLog(ELogLevel.INFO, "Enabled shadow mode.");
	}

	/** Returns the store name of a store entry. */
	private static String getStoreName(String entryName) {
		String fileName = entryName.substring(entryName.lastIndexOf('/') + 1);
		return URLDecoder.decode(fileName.substring(0, fileName.length() - STORE_EXTENSION.length()),
				StandardCharsets.UTF_8);
	}

	/** Encodes a store or project name for use in entry names. */
	public static String encodeName(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	/** Returns the entry holding the descriptions of the tool's external findings. */
	public static String getExternalFindingDescriptionsPath(EAnalysisTool tool) {
		return GLOBAL_FOLDER + "external-findings/" + tool.name().toLowerCase(Locale.ROOT) + "/descriptions.json";
	}

	/** Returns the entry holding the groups of the tool's external findings. */
	public static String getExternalFindingGroupsPath(EAnalysisTool tool) {
		return GLOBAL_FOLDER + "external-findings/" + tool.name().toLowerCase(Locale.ROOT) + "/groups.json";
	}
}
