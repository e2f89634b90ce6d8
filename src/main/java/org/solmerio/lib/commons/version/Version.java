package org.solmerio.lib.commons.version;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A version made of major, minor and patch number, written as "major.minor.patch".
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Version implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The major version. */
	@JsonProperty("major")
	private final int major;

	/** The minor version. */
	@JsonProperty("minor")
	private final int minor;

	/** The patch version. */
	@JsonProperty("patch")
	private final int patch;

	/** Constructor. */
	public Version(int major, int minor, int patch) {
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

	@Override
	public boolean equals(Object other) {
		return other instanceof Version version && major == version.major && minor == version.minor
				&& patch == version.patch;
	}

	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
