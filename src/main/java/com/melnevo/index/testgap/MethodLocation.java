package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The location of a method: the uniform path of its file and its offset region in there. */
public class MethodLocation implements Serializable, Comparable<MethodLocation> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Orders by uniform path, then by the start and end of the region. */
	private static final Comparator<MethodLocation> COMPARATOR = Comparator.comparing(MethodLocation::getUniformPath)
			.thenComparingInt(location -> location.region.getStart())
			.thenComparingInt(location -> location.region.getEnd());

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The region of the method in the file. */
	@JsonProperty("region")
	private final OffsetBasedRegion region;

	/** Constructor. */
	public MethodLocation(UniformPath uniformPath, OffsetBasedRegion region) {
		this(uniformPath.toString(), region);
	}

	/** Constructor. */
	@JsonCreator
	public MethodLocation(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("region") OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #region */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof MethodLocation that && uniformPath.equals(that.uniformPath)
				&& region.equals(that.region);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, region);
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MethodLocation other) {
		return COMPARATOR.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath + ":" + region;
	}
}
