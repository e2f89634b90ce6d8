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
import org.atteo.classindex.ClassIndex;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.ConsumerWithTwoExceptions;

/**
 * Central registry for all {@link DebugDumperBase} instances available at
 * runtime.
 *
 * @see EDebugDumpEvent
 */
public class DebugDumperRegistry {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefix for properties relating to this feature. */
	private static final String PREFIX = "com.melnevo.debug-dump.";

	/** Master switch for debug dumping (off unless explicitly enabled). */
	private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty(PREFIX + "enabled"));

	/** Target path to write to. */
	private static final String PATH = System.getProperty(PREFIX + "path");

	/** Pattern to limit debug dumping to some projects. */
	private static final Pattern PROJECTS_PATTERN = Pattern.compile(System.getProperty(PREFIX + "projects", ".*"));

	/** Pattern to limit debug dumps to some events. */
	private static final Pattern EVENTS_PATTERN = Pattern.compile(System.getProperty(PREFIX + "event", ".*"));

	/** Registry instance. */
	private static DebugDumperRegistry instance;

	/** All available debug dumpers. */
	private final List<DebugDumperBase> debugDumpers = new ArrayList<>();

	/** Lock for setting up writing to dump-dir directories. */
	private static final Object LOCK = new Object();

	/** Constructor. Scans package for all debug dumpers. */
	private DebugDumperRegistry() {
		// Only subclasses recorded in the class index built from the @IndexSubclasses annotation
		// are found.
		Iterable<Class<? extends DebugDumperBase>> debugDumperClasses = ClassIndex
				.getSubclasses(DebugDumperBase.class);

		for (Class<? extends DebugDumperBase> debugDumperClass : debugDumperClasses) {
			try {
				// Each dumper needs an accessible no-argument constructor; a failing one is logged
				// and left out.
				debugDumpers.add(debugDumperClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Error instantiating debug dumper: " + debugDumperClass);
			}
		}
	}

	/** Sets up registry instance. */
	public static synchronized DebugDumperRegistry getInstance() {
		// The method is synchronized, so concurrent first calls create only one instance.
		if (instance == null) {
			instance = new DebugDumperRegistry();
		}
		return instance;
	}

	/**
	 * Notifies the debug dumper registry of a debug dump event.
	 * <p>
	 * This will first dump all registered debug dumpers, followed by the additional
	 * ones.
	 */
	public void signalEvent(EDebugDumpEvent event, ProjectInfo projectInfo, IndexLayer indexLayer,
			DebugDumperBase... additionalDumpers) {

		// Checked first so no directory is created while dumping is disabled.
		if (!isEnabled(event, projectInfo)) {
			return;
		}

		InternalProjectId projectId = projectInfo.getInternalId();
		try {
			File directory = getDumpDirectoryForProject(projectInfo);

			dump(debugDumpers, projectId, event, indexLayer, directory);
			dump(Arrays.asList(additionalDumpers), projectId, event, indexLayer, directory);
		} catch (IOException e) {
			LOGGER.error("Failed to debug dump information: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the dump directory for the given project, creating it if needed.
	 */
	@Nonnull
	private static File getDumpDirectoryForProject(ProjectInfo projectInfo) throws IOException {
		File directory = new File(PATH, projectInfo.getPrimaryPublicId().toString());
		// Serializes directory creation between concurrent dumps of the same project.
		synchronized (LOCK) {
			FileSystemUtils.ensureDirectoryExists(directory);
		}
		return directory;
	}

	/**
	 * Writes a dump into the dump directory of the given project if debug dumping
	 * is enabled for this event and project.
	 */
	public static void writeDump(EDebugDumpEvent event, ProjectInfo projectInfo,
			ConsumerWithTwoExceptions<File, IOException, JsonSerializationException> dump)
			throws IOException, JsonSerializationException {
		if (DebugDumperRegistry.isEnabled(event, projectInfo)) {
			// The directory is only created, and the callback only run, when dumping is enabled.
			dump.accept(DebugDumperRegistry.getDumpDirectoryForProject(projectInfo));
		}
	}

	/** Dump the given dumpers. */
	private static void dump(List<DebugDumperBase> dumpers, InternalProjectId projectId, EDebugDumpEvent event,
			IndexLayer indexLayer, File directory) throws IOException {

		// One timestamp per call, so all files written by this call share the same prefix.
		long now = System.currentTimeMillis();
		for (DebugDumperBase dumper : dumpers) {
			if (dumper.isProjectSpecific() && projectId == null) {
				continue;
			}

			String dumpFileName = now + "-" + event.name().toLowerCase() + "-" + dumper.getName() + ".txt";
			try (PrintWriter writer = new PrintWriter(new File(directory, dumpFileName), StandardCharsets.UTF_8)) {
				try {
					// A storage failure is written into the file and the remaining dumpers still
					// run; an IOException aborts the rest.
					dumper.dump(indexLayer, projectId, writer);
				} catch (StorageException e) {
					writer.println("Failed to complete dump due to exception: " + e.getMessage());
					e.printStackTrace(writer);
				}
			}
		}
	}

	/** Checks if debug dump is enabled for the given project and event. */
	public static boolean isEnabled(EDebugDumpEvent event, ProjectInfo projectInfo) {
		// Both the enabled property and the path must be set.
		if (!ENABLED || PATH == null) {
			return false;
		}

		// A null project skips the project filter; otherwise the whole internal id or any whole
		// public id must match the pattern.
		if (projectInfo != null && !PROJECTS_PATTERN.matcher(projectInfo.getInternalId().toString()).matches()
				&& projectInfo.getPublicIds().stream()
				.noneMatch(projectId -> PROJECTS_PATTERN.matcher(projectId.toString()).matches())) {
			return false;
		}

		// Matched against the upper-case constant name, while file names use the lower-case form.
		return EVENTS_PATTERN.matcher(event.name()).matches();
	}
}
