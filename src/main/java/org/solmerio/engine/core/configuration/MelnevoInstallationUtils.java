package org.solmerio.engine.core.configuration;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Detects where Melnevo is installed and provides utility methods that allow
 * to resolve paths within the installation.
 */
public final class MelnevoInstallationUtils {
	
	private static final String MELNEVO_HOME_ENV_VAR = "MELNEVO_HOME";
	private static final String MELNEVO_CONFIG_ENV_VAR = "MELNEVO_CONFIG";

	private static final String CONFIG_DIR_NAME = "config";

	/** The working directory of the Melnevo process */
	private static final Path WORKING_DIRECTORY = detectWorkingDirectory();

	/** The installation path of the Melnevo installation we are running in */
	private static final Path INSTALLATION_DIRECTORY = detectInstallationDirectory();

	/**
	 * Static fields initialize in textual order, so the working and installation directories must
	 * stay declared above this line, or null would be passed here.
	 */
	private static final ImmutableList<Path> ROOT_DIRECTORIES = detectRootDirectories(WORKING_DIRECTORY,
			INSTALLATION_DIRECTORY);

	/**
	 * Environment variables and directory existence are read once, when the class loads. Later
	 * changes to them, or directories created afterwards, are not seen.
	 */
	private static final ImmutableList<Path> CONFIG_DIRECTORIES = detectConfigDirectories(ROOT_DIRECTORIES);

	private MelnevoInstallationUtils() {
	}

	/** Returns the current working directory of the Melnevo process. */
	private static Path detectWorkingDirectory() {
		return Paths.get(System.getProperty("user.dir"));
	}

	/**
	 * Detects the installation directory from the MELNEVO_HOME environment
	 * variable. Returns the Path corresponding to the directory or {@code null} if
	 * the variable is not set.
	 */
	private static Path detectInstallationDirectory() {
		String melnevoHome = System.getenv(MELNEVO_HOME_ENV_VAR);
		// An empty MELNEVO_HOME is treated as unset.
		if (!StringUtils.isEmpty(melnevoHome)) {
			return Paths.get(melnevoHome);
		}
		return null;
	}

	private static ImmutableList<Path> detectRootDirectories(Path workingDirectory, Path installationDirectory) {
		List<Path> rootDirs = new ArrayList<>();
		rootDirs.add(workingDirectory);
		if (installationDirectory != null) {
			rootDirs.add(installationDirectory);
		}
		return ImmutableList.copyOf(rootDirs);
	}

	/**
	 * Detects all existing configuration directories. They will be sorted in
	 * descending priority, starting with the custom config directory, if set,
	 * followed by the config directories of the root directories.
	 */
	private static ImmutableList<Path> detectConfigDirectories(ImmutableList<Path> rootDirectories) {
		List<Path> configDirs = new ArrayList<>();

		String customConfigDir = System.getenv(MELNEVO_CONFIG_ENV_VAR);
		if (!StringUtils.isEmpty(customConfigDir)) {
			configDirs.add(Paths.get(customConfigDir));
		}

		rootDirectories.forEach(dir -> configDirs.add(dir.resolve(CONFIG_DIR_NAME)));

		// Only directories that exist at load time are kept, so an unset or missing custom config
		// directory simply drops out.
		return configDirs.stream().filter(path -> Files.isDirectory(path)).collect(ImmutableList.toImmutableList());
	}

	/**
	 * Returns the directory where Melnevo is installed, or an empty optional if
	 * the installation directory could not be found (i.e. the MELNEVO_HOME
	 * environment variable is not set).
	 */
	public static Optional<Path> getInstallationDirectory() {
		return Optional.ofNullable(INSTALLATION_DIRECTORY);
	}

	/**
	 * Returns the path of a resource in the Melnevo installation directory, or an
	 * empty {@link Optional} if the requested file does not exist in the
	 * installation directory.
	 */
	public static Optional<Path> locateInstallationPath(String filename) {
		return getInstallationDirectory().map(installDir -> installDir.resolve(filename)).filter(Files::isReadable);
	}

	/**
	 * Attempts to locate a resource at the root of the Melnevo installation's
	 * working or installation directory. If it can be found, this path is returned.
	 * If it cannot be found using any approach, an empty {@link Optional} is
	 * returned.
	 * 
	 * You may use this if you want to allow users to select a resource that must
	 * reside in the Melnevo installation/working directory such as a
	 * licence/sample.
	 */
	public static Optional<Path> locateRootPath(String name) {
		// The name is tried relative to the process working directory first, then under each root
		// directory. An absolute name resolves to itself everywhere.
		return Streams.concat(Stream.of(Paths.get(name)), ROOT_DIRECTORIES.stream().map(dir -> dir.resolve(name)))
				.filter(Files::isReadable).findFirst();
	}

	/**
	 * Behaves like {@link #locateRootPath(String)} except that if the resource
	 * cannot be found, it will return the name as a path.
	 */
	public static Path getRootPath(String name) {
		// The fallback path is not checked and may not exist.
		return locateRootPath(name).orElse(Paths.get(name));
	}

	/**
	 * Attempts to locate the specified config file. If it cannot be found using any
	 * approach, an empty {@link Optional} is returned.
	 */
	public static Optional<File> locateConfigFile(String filename) {
		// The first readable match wins. The custom config directory therefore overrides the
		// working directory's config, which overrides the installation's config.
		return CONFIG_DIRECTORIES.stream().map(configDir -> configDir.resolve(filename).toFile())
				.filter(File::canRead).findFirst();
	}

	/**
	 * Lists the files from all existing {@link #CONFIG_DIRECTORIES}. Non-readable
	 * files are skipped.
	 */
	public static Stream<File> listConfigFiles() {
		return CONFIG_DIRECTORIES.stream().flatMap(MelnevoInstallationUtils::listReadableFiles)
				.map(Path::toFile);
	}

	/**
	 * Returns a stream containing each immediate, readable regular file of the
	 * given directory path. Note this may be an empty stream if the given directory
	 * cannot be listed.
	 */
	private static Stream<Path> listReadableFiles(Path directory) {
		try {
			// Only immediate regular files are returned. Subdirectories are neither included nor
			// descended into.
			return Files.list(directory).filter(Files::isReadable).filter(Files::isRegularFile);
		} catch (IOException e) {
			// A directory that cannot be listed contributes nothing instead of failing the whole
			// listing.
			return Stream.empty();
		}
	}

}
