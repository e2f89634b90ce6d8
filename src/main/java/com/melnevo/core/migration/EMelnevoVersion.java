package com.melnevo.core.migration;

import java.util.Optional;

import org.solmerio.lib.commons.version.Version;

/**
 * The released versions, in ascending order, that the public API refers to.
 */
public enum EMelnevoVersion {

	/** 1.0.0: the oldest version; also the "not deprecated" default. */
	VERSION_1_0_0(1, 0, 0),
	/** 5.2.0 */
	VERSION_5_2_0(5, 2, 0),
	/** 5.3.0 */
	VERSION_5_3_0(5, 3, 0),
	/** 5.5.0 */
	VERSION_5_5_0(5, 5, 0),
	/** 5.5.1 */
	VERSION_5_5_1(5, 5, 1),
	/** 5.6.0 */
	VERSION_5_6_0(5, 6, 0),
	/** 5.6.4 */
	VERSION_5_6_4(5, 6, 4),
	/** 5.7.0 */
	VERSION_5_7_0(5, 7, 0),
	/** 5.8.0 */
	VERSION_5_8_0(5, 8, 0),
	/** 5.9.0 */
	VERSION_5_9_0(5, 9, 0),
	/** 5.9.6 */
	VERSION_5_9_6(5, 9, 6),
	/** 6.0.0 */
	VERSION_6_0_0(6, 0, 0),
	/** 6.1.0 */
	VERSION_6_1_0(6, 1, 0),
	/** 6.4.0 */
	VERSION_6_4_0(6, 4, 0),
	/** 6.5.0 */
	VERSION_6_5_0(6, 5, 0),
	/** 7.1.0 */
	VERSION_7_1_0(7, 1, 0),
	/** 7.4.0 */
	VERSION_7_4_0(7, 4, 0),
	/** 7.6.0 */
	VERSION_7_6_0(7, 6, 0),
	/** 7.8.0 */
	VERSION_7_8_0(7, 8, 0),
	/** 8.0.0 */
	VERSION_8_0_0(8, 0, 0);

	/** The version of this server. */
	public static final EMelnevoVersion CURRENT_VERSION = VERSION_8_0_0;

	/** The oldest API version that is still served: the oldest one any endpoint is available since. */
	public static final EMelnevoVersion MIN_SUPPORTED_API_VERSION = VERSION_5_2_0;

	private final int major;

	private final int minor;

	private final int patch;

	EMelnevoVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** Returns the major version. */
	public int getMajor() {
		return major;
	}

	/** Returns the minor version. */
	public int getMinor() {
		return minor;
	}

	/** Returns the patch version. */
	public int getPatch() {
		return patch;
	}

	/** Returns the next newer version, or empty for the newest. */
	public Optional<EMelnevoVersion> next() {
		EMelnevoVersion[] versions = values();
		if (ordinal() + 1 < versions.length) {
			return Optional.of(versions[ordinal() + 1]);
		}
		return Optional.empty();
	}

	/** Returns this version as {@link Version}. */
	public Version toVersionObject() {
		return new Version(major, minor, patch);
	}

	/** Returns this version as a single number for monitoring, e.g. 8001002 for 8.1.2. */
	public int toMetric() {
		return major * 1_000_000 + minor * 1_000 + patch;
	}

	/** Returns the version as "major.minor.patch", e.g. "8.0.0". */
	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
