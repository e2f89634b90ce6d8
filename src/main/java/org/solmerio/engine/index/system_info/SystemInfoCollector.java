package org.solmerio.engine.index.system_info;

import java.io.File;
import java.time.Duration;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

import oshi.SystemInfo;

/**
 * Collector which regularly collects system information and persists these as
 * fragments in the {@link SystemInfoIndex}.
 */
public class SystemInfoCollector {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The period of the update cycle */
	private static final Duration UPDATE_PERIOD = DurationUtils.ONE_MINUTE;

	/** The index where system information is to be persisted */
	private final SystemInfoIndex systemInfoIndex;

	/** The storage directory that is being monitored */
	private final Optional<File> storageDirectory;

	/** For performance statistics */
	private final ServerOptionIndex serverOptionIndex;

	/** The index layer, required for the SystemHealthFragment */
	private final IndexLayer indexLayer;

	private SystemInfo systemInfo;

	private long[] recentCpuLoadTicks;

	/**
	 * Creates a collector for regular updates. Information that is constant
	 * (e.g. the operating system) is persisted immediately.
	 */
	public SystemInfoCollector(ServerOptionIndex serverOptionIndex, SystemInfoIndex systemInfoIndex,
			IndexLayer indexLayer, Optional<File> storageDirectory) {
		this.serverOptionIndex = serverOptionIndex;
		this.storageDirectory = storageDirectory;
		this.systemInfoIndex = systemInfoIndex;
		this.indexLayer = indexLayer;
		// OSHI failures of any Throwable type are only logged, so the constructor never throws. In
		// that case systemInfo and recentCpuLoadTicks keep whatever values were set before the
		// failure.
		try {
			systemInfo = new SystemInfo();
			recentCpuLoadTicks = systemInfo.getHardware().getProcessor().getSystemCpuLoadTicks();
			// Constant information is inserted once here and not in the periodic task.
			insertOneTimeInfoFragments(systemInfo);
		} catch (Throwable t) {
			LOGGER.error("Failed to obtain information from OSHI library: " + t.getMessage(), t);
		}
	}

	private void insertOneTimeInfoFragments(SystemInfo systemInfo) throws StorageException {
		systemInfoIndex.insertFragment(new OperatingSystemInfoFragment(systemInfo.getOperatingSystem()));
	}

	/**
	 * Start the collector, which gathers changing system info in regular update
	 * cycles in a separate daemon thread.
	 */
	public void start() {
		// A daemon timer does not keep the JVM alive. Its thread is named after this class.
		Timer timer = new Timer(this.getClass().getSimpleName(), true);

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					insertFragment(new JavaSystemInfoFragment());
					insertFragment(new SystemLoadFragment(systemInfo, storageDirectory, serverOptionIndex,
							UPDATE_PERIOD.toMillis(), recentCpuLoadTicks));
					insertFragment(new StorageAbbreviatorStatisticsFragment(UPDATE_PERIOD.toMillis()));
					insertFragment(new SystemHealthFragment(UPDATE_PERIOD.toMillis(), indexLayer));

					// Ticks are refreshed only after the load fragment is built. Each
					// SystemLoadFragment therefore receives the ticks from the previous cycle,
					// which spans one update period.
					recentCpuLoadTicks = systemInfo.getHardware().getProcessor().getSystemCpuLoadTicks();
				} catch (Throwable t) {
					LOGGER.error("Exception while using OSHI library: " + t.getMessage(), t);
				}
			}
		}, 0, UPDATE_PERIOD.toMillis());
	}

	/** Insert a new system info fragment into the index. */
	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		systemInfoIndex.insertFragment(fragment);
	}
}
