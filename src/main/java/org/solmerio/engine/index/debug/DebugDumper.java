package org.solmerio.engine.index.debug;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Utility to dump debug information for index operations. */
public class DebugDumper {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The property namespace for all debug dumper options. */
	private static final String PREFIX = "com.melnevo.debug-dump.";

	/** Whether dumping is enabled, default is disabled (<code>false</code>). */
	private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty(PREFIX + "enabled"));

	/** Path to store debug dump files. */
	private static final String PATH = System.getProperty(PREFIX + "path");

	/**
	 * The strings in the properties above a parsed with an {@link Pattern#compile(String) regular expression}.
	 */
	private static final Pattern PROJECTS_PATTERN = Pattern.compile(System.getProperty(PREFIX + "projects", ".*"));

	/**
	 * The strings in the properties above a parsed with an {@link Pattern#compile(String) regular expression}.
	 */
	private static final Pattern EVENTS_PATTERN = Pattern.compile(System.getProperty(PREFIX + "event", ".*"));

	/** Dumpers to use for dumping current state. */
	private static final List<IDebugDumper> REGISTERED_DUMPERS = new ArrayList<>();

	/** Register a dumper for dumping debug dumps. */
	public static void register(IDebugDumper dumper) {
		REGISTERED_DUMPERS.add(dumper);
	}

	/** Lock to serialize creation of dump directories. */
	private static final Object LOCK = new Object();

	/**
	 * Signals a debug dump event with the given type and affected project.
	 * <p>
	 * In order to enable this functionality, run the Java instance with the properties defined in this class, e.g.:
	 * use <code>-Dcom.melnevo.debug-dump.enabled=true -Dcom.melnevo.debug-dump.path=.</code>.
	 * <p>
	 * Events match {@link #EVENTS_PATTERN}, project ids match {@link #PROJECTS_PATTERN}.
	 */
	public static void signalEvent(EDebugDumpEvent event, ProjectInfo projectInfo, IndexLayer indexLayer,
			IDebugDumper... additionalDumpers) {
		// Checked before any file system work, so disabled dumping only costs the property and
		// pattern checks.
		if (!isEnabled(event, projectInfo)) {
			return;
		}

		// Dereferenced without a null check, so this method needs a non-null projectInfo.
		InternalProjectId projectId = projectInfo.getInternalId();
		try {
			// One directory is created and shared by the registered and the additional dumpers.
			File directory = getDumpDirectoryForProject(projectInfo);
			// Registered dumpers run first. An IOException here also skips the additional dumpers.
			dump(REGISTERED_DUMPERS, projectId, event, indexLayer, directory);
			dump(Arrays.asList(additionalDumpers), projectId, event, indexLayer, directory);
		} catch (IOException e) {
			// IO failures are only logged and never reach the caller. This differs from writeDump,
			// which throws them.
			LOGGER.error("Failed to debug dump information: " + e.getMessage(), e);
		}
	}

	/**
	 * @return The directory to store files for this project in. The directory is created if it does not exist.
	 */
	@Nonnull
	private static File getDumpDirectoryForProject(ProjectInfo projectInfo) throws IOException {
		// PATH is non-null here because isEnabled returned true. Files are grouped by the primary
		// public id.
		File directory = new File(PATH, projectInfo.getPrimaryPublicId().toString());

		// Serializes directory creation when several threads dump at once.
		synchronized (LOCK) {
			FileSystemUtils.ensureDirectoryExists(directory);
		}

		return directory;
	}

	/**
	 * Writes debug information as given in the dump consumer to a file. Calls the dump only when dumping is enabled
	 * for the given event and project.
	 */
	public static void writeDump(EDebugDumpEvent event, ProjectInfo projectInfo,
			CollectionUtils.ConsumerWithTwoExceptions<File, IOException, JsonSerializationException> dump)
			throws IOException, JsonSerializationException {
		// The consumer is not called at all when dumping is disabled. Its exceptions propagate to
		// the caller.
		if (isEnabled(event, projectInfo)) {
			dump.accept(getDumpDirectoryForProject(projectInfo));
		}

	}

	/** Dumps information. */
	private static void dump(List<IDebugDumper> dumpers, InternalProjectId projectId, EDebugDumpEvent event,
			IndexLayer indexLayer,
			File directory) throws IOException {
		// One timestamp per call, so all files of one dump share a prefix, e.g. <millis>-<event
		// name in lower case>-<dumper name>.txt.
		long now = System.currentTimeMillis();
		for (IDebugDumper dumper : dumpers) {
			// Project-specific dumpers are skipped when there is no project id. Others receive
			// null.
			if (dumper.isProjectSpecific() && projectId == null) {
				continue;
			}

			String dumpFileName = now + "-" + event.name().toLowerCase() + "-" + dumper.getName() + ".txt";
			// One file per dumper. An existing file with the same name is truncated, so two
			// dumpers with equal names in one call overwrite each other.
			try (PrintWriter writer = new PrintWriter(new File(directory, dumpFileName), StandardCharsets.UTF_8)) {
				try {
					dumper.dump(indexLayer, projectId, writer);
				} catch (StorageException e) {
					writer.println("Failed to complete dump due to exception: " + e.getMessage());
					e.printStackTrace(writer);
				}
			}
		}
	}

	/** @return Whether a dump for the given event and project is enabled */
	public static boolean isEnabled(EDebugDumpEvent event, ProjectInfo projectInfo) {
		// Both the enabled flag and a path are required.
		if (!ENABLED || PATH == null) {
			return false;
		}

		// A null projectInfo passes the project filter. Otherwise the internal id or any public id
		// must match the whole pattern.
		if (projectInfo != null &&
				!PROJECTS_PATTERN.matcher(projectInfo.getInternalId().toString()).matches() &&
				projectInfo.getPublicIds().stream()
						.noneMatch(projectId -> PROJECTS_PATTERN.matcher(projectId.toString()).matches())) {
			return false;
		}

		// Matched against the declared constant name, not the lower-cased form used in file names.
		return EVENTS_PATTERN.matcher(event.name()).matches();
	}
}
