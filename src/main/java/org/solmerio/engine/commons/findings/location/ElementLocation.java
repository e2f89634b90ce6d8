package org.solmerio.engine.commons.findings.location;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base class of the locations of findings and dependencies: a place within the element with the given uniform path.
 * Locations are stored both with Java serialization and as JSON; the JSON holds the kind of location in the
 * {@value #TYPE_PROPERTY} property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = ElementLocation.TYPE_PROPERTY)
@JsonSubTypes({ @JsonSubTypes.Type(value = TextRegionLocation.class, name = "TextRegionLocation"),
		@JsonSubTypes.Type(value = QualifiedNameLocation.class, name = "QualifiedNameLocation") })
public abstract class ElementLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The JSON property holding the kind of location. */
	public static final String TYPE_PROPERTY = "type";

	/** The JSON property holding the uniform path. */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** The uniform path of the element this location lies in. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Constructor. */
	protected ElementLocation(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the element this location lies in. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns a readable string that identifies this location, e.g. <code>src/A.java:12-14</code>. Equal locations
	 * give equal strings.
	 */
	public abstract String toLocationString();

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		return Objects.equals(uniformPath, ((ElementLocation) other).uniformPath)
				&& toLocationString().equals(((ElementLocation) other).toLocationString());
	}

	@Override
	public int hashCode() {
		return toLocationString().hashCode();
	}

	@Override
	public String toString() {
		return toLocationString();
	}
}
