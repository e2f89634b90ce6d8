/*
 * Defines a fixed set of health checks, each an enum constant overriding performCheck to inspect
 * one aspect and return a status paired with a short message. The aspects are the scheduling mode,
 * the critical system state, free disk space, JVM heap headroom against RAM, license dates and
 * server certificate expiry. Checks read state through the given IndexLayer or process-wide
 * singletons and keep no state of their own beyond the readable name. The private error, warn and
 * ok helpers build the result pairs, and getPathsToCheck supplies the directories that the disk
 * check walks.
 */
package org.solmerio.engine.index.system_info;

import org.solmerio.engine.core.configuration.MelnevoInstallationUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CriticalSystemStateIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.RepositoryCloneOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import oshi.SystemInfo;

/**
 * The system health checks which regularly run and provide high-level
 * information about the status of some aspects of the system.
 */
public enum ESystemHealthCheck {

	/** Check for the scheduling state */
	SCHEDULER_STATE("Scheduler State") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();
			ProjectSchedulingFilter.ESchedulingMode schedulingMode = projectSchedulingFilter.getSchedulingMode();

			// Any mode other than ALL yields a warning whose message names the current mode.
			if (schedulingMode != ProjectSchedulingFilter.ESchedulingMode.ALL) {
				return warn("Scheduling mode: " + schedulingMode);
			}

			return ok("Scheduling mode normal: All jobs are scheduled");
		}
	},

	/** Check for critical system issues */
	SYSTEM_STATE("System State") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException {
			CriticalSystemStateIndex.CriticalSystemStatus criticalSystemStatus = indexLayer
					.openGlobalIndex(CriticalSystemStateIndex.class).getStatus();
			// A null status means no critical event is recorded; otherwise the status type's
			// message becomes the critical result.
			if (criticalSystemStatus != null) {
				return error(criticalSystemStatus.getStatusType().getMessage());
			}

			return ok("No critical system event occurred");
		}
	},

	/** Check disk space at standard locations */
	DISK("Disk") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException {
			try {

				// All critical checks run over every path before any warning check. A path below 1
				// GB anywhere in the list therefore outranks an earlier path that is only below 2
				// GB. Within one level, the first matching path in list order is reported.
				PairList<String, Path> pathsToCheck = getPathsToCheck(indexLayer);

				long criticalDiskLevelGigabytes = 1;
				for (Path criticalPath : pathsToCheck.extractSecondList()) {
					if (limitExceeded(criticalDiskLevelGigabytes, criticalPath)) {
						return error(createDiskSpaceLowMessage(criticalDiskLevelGigabytes, criticalPath)
								+ ". Scheduling mode was set to maintenance jobs only. Refer to System > Execution status to resume.");
					}
				}

				long warningDiskLevelGigabytes = 2;
				for (Path warningPath : pathsToCheck.extractSecondList()) {
					if (limitExceeded(warningDiskLevelGigabytes, warningPath)) {
						return warn(createDiskSpaceLowMessage(warningDiskLevelGigabytes, warningPath));
					}
				}

				return ok("Disk space is ok");
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}

		private String createDiskSpaceLowMessage(long limitGigabytes, Path path) {
			return "Disk space for directory " + path + " is below " + limitGigabytes + " GB";
		}

		// Paths that do not exist are skipped and never count as low. The limit is computed in
		// long arithmetic, so 1 GB becomes 1073741824 bytes and 2 GB becomes 2147483648 without
		// int overflow. The file store of the resolved real path is queried, so a symbolic link is
		// measured at its target.
		private boolean limitExceeded(long limitGigabytes, Path path) throws IOException {
			return Files.exists(path) && Files.exists(path.toRealPath())
					&& Files.getFileStore(path.toRealPath()).getUsableSpace() < limitGigabytes * 1024 * 1024 * 1024;
		}
	},

	/** Check memory size */
	MEMORY_SETTINGS("Memory Settings") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) {
			JavaSystemInfoFragment javaSystemInfoFragment = new JavaSystemInfoFragment();

			SystemInfo systemInfo = new SystemInfo();
			long ramAvailableMb = SystemLoadFragment.getRamAvailableMB(systemInfo);

			// Both values are in MB. Max minus current total is the headroom the heap can still
			// grow by: with max 8192 and total 2048 this gives 6144. If ramAvailableMb is then
			// 4000, the check warns.
			long memoryAllocatableByJvm = javaSystemInfoFragment.getMaxMemory()
					- javaSystemInfoFragment.getTotalMemory();

			if (memoryAllocatableByJvm > ramAvailableMb) {
				return warn("Memory assigned to JVM (-Xmx) exceeds available RAM");
			}

			return ok("Memory settings are ok");
		}
	},

	/** Check license status and warn when about to expire */
	LICENSE("License") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) {
			License license = LicenseManager.getInstance().getLicense();

			if (license == null) {
				return error("No valid license found!");
			}

			// The validity range is inclusive at both ends, so on the validFrom or validTo day
			// itself neither error branch fires. A missing, not-yet-valid or expired license is
			// reported in that order, before the expires-soon warning is considered.
			LocalDate today = DateTimeUtils.withClock(LocalDate::now);
			if (today.isBefore(license.getValidFrom())) {
				return error("License not yet valid!");
			}

			if (today.isAfter(license.getValidTo())) {
				return error("License expired!");
			}
			if (license.getExpiresSoon()) {
				return warn("License will expire in less than " + (license.daysLeft() + 1) + " days");
			}

			return ok("Valid license found with " + license.daysLeft() + " days left");
		}
	},

	/** Check certificate status and warn when about to expire */
	SERVER_CERTIFICATE("Server Certificate") {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException {
			// The expiry is a long read from the meta index under the key declared below. When no
			// value is stored, the check passes with the HTTP-mode message.
			Optional<Long> serverCertificateValidDate = indexLayer.openMetaIndex()
					.getLongValue(SERVER_CERTIFICATE_VALID_DATE_META_INDEX_KEY);
			if (serverCertificateValidDate.isPresent()) {
				// validDays is the day difference from now to the stored expiry. A value of 30 or
				// fewer is critical, including a negative value for an already expired
				// certificate; 31 to 60 is a warning, and anything above 60 is ok.
				long validDays = DateTimeUtils.diff(DateTimeUtils.now(),
						DateTimeUtils.atZone(serverCertificateValidDate.get()).toInstant(), TimeUnit.DAYS);
				if (validDays <= 30) {
					return error(createServerCertificateExpirationMessage(validDays));
				}
				if (validDays <= 60) {
					return warn(createServerCertificateExpirationMessage(validDays));
				}

				return ok("Server certificate valid for " + validDays + " days");
			}
			return ok("No server certificate available (HTTP mode)");
		}
	};

	/** String used by the MetaIndex to store the server certificate valid date */
	public static final String SERVER_CERTIFICATE_VALID_DATE_META_INDEX_KEY = "server-certificate-valid-date";

	/** The user-facing readable name for this health check */
	private final String readableName;

	private static String createServerCertificateExpirationMessage(long validDays) {
		return "Server certificate expires in " + validDays + " days";
	}

	private ESystemHealthCheck(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the readable name for this health check */
	public String getReadableName() {
		return readableName;
	}

	/**
	 * Performs this health check
	 *
	 * @return the resulting status as well as a short message describing the
	 *         result
	 */
	public abstract Pair<EHealthCheckStatus, String> performCheck(IndexLayer indexLayer) throws StorageException;

	/**
	 * Maps to CRITICAL; warn and ok below map to WARNING and OK in the same way.
	 */
	private static Pair<EHealthCheckStatus, String> error(String message) {
		return new Pair<>(EHealthCheckStatus.CRITICAL, message);
	}

	private static Pair<EHealthCheckStatus, String> warn(String message) {
		return new Pair<>(EHealthCheckStatus.WARNING, message);
	}

	private static Pair<EHealthCheckStatus, String> ok(String message) {
		return new Pair<>(EHealthCheckStatus.OK, message);
	}

	/** Returns the paths that are relevant for health check and monitoring */
	public static PairList<String, Path> getPathsToCheck(IndexLayer indexLayer) throws StorageException {
		// Entries are added in a fixed order: working, then installation and storage when present,
		// then repositories and temp. The disk check reports the first low path in this order.
		PairList<String, Path> pathsToCheck = new PairList<>();

		pathsToCheck.add("working", FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath());
		MelnevoInstallationUtils.getInstallationDirectory()
				.ifPresent(directory -> pathsToCheck.add("installation", directory));
		indexLayer.getStorageDirectory().ifPresent(directory -> pathsToCheck.add("storage", directory.toPath()));
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		pathsToCheck.add("repositories", RepositoryCloneOption.getRepositoryCloneDirectory(serverOptionIndex));
		pathsToCheck.add("temp", FileSystemUtils.getTmpDir().toPath());

		return pathsToCheck;
	}
}
