package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Compact identifier of a method: the uniform path of the file holding it and the number of the method within that
 * file.
 */
public class MethodId implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The uniform path of the file of the method. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The number of the method within its file. */
	@JsonProperty("id")
	private final int id;

	/** Constructor. */
	@JsonCreator
	public MethodId(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("id") int id) {
		this.uniformPath = uniformPath;
		this.id = id;
	}

	/** @see #uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof MethodId that && id == that.id && uniformPath.equals(that.uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, id);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return uniformPath + "#" + id;
	}
}
