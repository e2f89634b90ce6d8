package org.solmerio.engine.index.system_info;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

/**
 * A {@link SystemInfoFragmentBase} to store information about CPU, RAM and HDD
 * usage. This information is a snapshot of the system when creating the object!
 */
public class SystemLoadFragment extends SystemInfoFragmentBase {

	/** The version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The CPU description */
	private final String cpuDescription;

	/** The number of CPU cores. */
	private final int cpuCoreCount;

	/** The CPU load between 0.0 and 1.0. */
	private final double cpuLoad;

	/** The installed RAM. */
	private final long ramInstalledMB;

	/** The used RAM. */
	private final long ramUsedMB;

	/** The working directory of currently running java process. */
	private final PathWithSpaceInfo workingDirectory;

	/**
	 * The directory of storage. Can be null if storage does not depend on any
	 * directory.
	 */
	private final PathWithSpaceInfo storageDirectory;

	/**
	 * The size of storage directory in bytes. This value must be ignored if
	 * {@link #storageDirectory} is null.
	 *
	 * This information is stored as <code>bytes</code> as it does not hurt the
	 * readability in this class.
	 */
	private final long storageDirectorySize;

	/**
	 * The repositories directory of the java process. It is used for temporary
	 * cloned repositories.
	 */
	private final PathWithSpaceInfo repositoriesDirectory;

	/** The temporary directory of the java process. */
	private final PathWithSpaceInfo tempDirectory;

	/**
	 * Creates a new {@link SystemLoadFragment}. For more documentation of the
	 * update interval, see
	 * {@link SystemInfoFragmentBase#SystemInfoFragmentBase(long)}.
	 */
	public SystemLoadFragment(SystemInfo systemInfo, Optional<File> storageDirectory,
			ServerOptionIndex serverOptionIndex, long updateInterval, long[] previousTicks)
			throws StorageException, IOException {
		super(updateInterval);

		Optional<CentralProcessor> cpuInfo = obtainCpuInfo(systemInfo);
		if (cpuInfo.isPresent()) {
			cpuDescription = cpuInfo.get().getProcessorIdentifier().getName();
			cpuCoreCount = cpuInfo.get().getLogicalProcessorCount();
			cpuLoad = cpuInfo.get().getSystemCpuLoadBetweenTicks(previousTicks);
		} else {
			cpuDescription = "<CPU info cannot be retrieved. See logs.>";
			cpuCoreCount = 0;
			cpuLoad = 0;
		}
		ramInstalledMB = byteToMegabyte(systemInfo.getHardware().getMemory().getTotal());
		ramUsedMB = ramInstalledMB - getRamAvailableMB(systemInfo);

		workingDirectory = new PathWithSpaceInfo(FileSystemUtils.getJvmWorkingDirOrTempForDevMode());

		repositoriesDirectory = new PathWithSpaceInfo(
				RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex).toFile());

		tempDirectory = new PathWithSpaceInfo(FileSystemUtils.getTmpDir());

		// Store directory information if storage is bound to a location
		if (storageDirectory.isPresent()) {
			this.storageDirectory = new PathWithSpaceInfo(storageDirectory.get());
			storageDirectorySize = FileSystemUtils.calculateDirectorySize(storageDirectory.get().toPath(),
					failedFiles -> LOGGER.debug(
							"Failed to compute the size of some files in storage directory. "
									+ "Computed directory size may be incorrect. This is not an issue, since files "
									+ "may be moved around during the computation. Failed files are: {}",
							failedFiles));
		} else {
			this.storageDirectory = null;
			this.storageDirectorySize = 0;
		}
	}

	/** Obtain CPU information from OSHI library */
	private static Optional<CentralProcessor> obtainCpuInfo(SystemInfo systemInfo) {
		try {
			CentralProcessor cpuInfo = systemInfo.getHardware().getProcessor();
			return Optional.of(cpuInfo);
		} catch (Throwable t) {
			LOGGER.error("Error obtaining CPU information with OSHI library: " + t, t);
			return Optional.empty();
		}
	}

	/**
	 * Returns the available RAM in MegaByte (1024 * 1024 Byte = 1 MiB. This is
	 * already called MegaByte and we stick to this here!).
	 */
	public static long getRamAvailableMB(SystemInfo systemInfo) {
		return byteToMegabyte(systemInfo.getHardware().getMemory().getAvailable());
	}

	/** Determines and returns free space of given path in MB. */
	private static long determineFreeSpaceMB(File file) throws IOException {

		while (file != null) {
			if (Files.exists(file.toPath())) {
				return byteToMegabyte(Files.getFileStore(file.toPath()).getUsableSpace());
			}
			file = file.getParentFile();
		}
		return 0L;
	}

	/**
	 * Converts the given value of bytes to megabytes.
	 * 
	 * @see ByteUnit
	 */
	private static long byteToMegabyte(long bytes) {
		return bytes / (1024 * 1024);
	}

	@Override
	public String getFragmentCaption() {
		return "System Load and Free Space";
	}

	@Override
	public int getFragmentOrder() {
		return 3;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();

		// CPU information
		result.add(new SystemInfoEntry("CPU", cpuDescription));
		result.add(new SystemInfoEntry("CPU logical cores", cpuCoreCount));
		result.add(new SystemInfoEntry("CPU load", SystemInfoEntry.FORMAT.format(100.0 * cpuLoad) + " %", 100 * cpuLoad));

		// RAM usage information
		result.add(new SystemInfoEntry("RAM installed", convertToGB(ramInstalledMB, ByteUnit.MEBIBYTES), ramInstalledMB));
		result.add(new SystemInfoEntry("RAM used", convertToGB(ramUsedMB, ByteUnit.MEBIBYTES), ramUsedMB));

		double ramUsage = 100.0 * ramUsedMB / Math.max(1, ramInstalledMB);
		result.add(new SystemInfoEntry("RAM usage", SystemInfoEntry.FORMAT.format(ramUsage) + " %", ramUsage));

		// JVM working directory information
		result.addAll(listDirectoryInfo("Working directory", workingDirectory));

		// Storage directory
		if (storageDirectory != null) {
			result.addAll(listDirectoryInfo("Storage directory", storageDirectory));
			result.add(new SystemInfoEntry("Storage directory total size",
					convertToGB(storageDirectorySize, ByteUnit.BYTES)));
		}

		// Repository clone directory
		result.addAll(listDirectoryInfo("Repository directory", repositoriesDirectory));

		// Temporary directory
		result.addAll(listDirectoryInfo("Temporary directory", tempDirectory));

		return result;
	}

	/** Create info entries for the path and the free space of the given directory */
	private static List<SystemInfoEntry> listDirectoryInfo(String prefix, PathWithSpaceInfo pathInfo) {
		return List.of(new SystemInfoEntry(prefix, pathInfo.path),
				new SystemInfoEntry(prefix + " free space", convertToGB(pathInfo.freeMB, ByteUnit.MEBIBYTES)));
	}

	/** Converts a value given by unit to gigabytes. */
	public static String convertToGB(long value, ByteUnit unit) {
		double gibibytes;
		if (unit.compareTo(ByteUnit.GIBIBYTES) <= 0) {
			gibibytes = (double) value / ByteUnit.GIBIBYTES.getMultiplier(unit);
		} else {
			gibibytes = unit.toGibiBytes(value);
		}
		return SystemInfoEntry.FORMAT.format(gibibytes) + " GB";
	}

	/** Record to store information related to a path. */
	private static record PathWithSpaceInfo(String path, long freeMB) implements Serializable {

		private PathWithSpaceInfo(File path) throws IOException {
			this(path.getAbsolutePath(), SystemLoadFragment.determineFreeSpaceMB(path.getAbsoluteFile()));
		}
	}
}
