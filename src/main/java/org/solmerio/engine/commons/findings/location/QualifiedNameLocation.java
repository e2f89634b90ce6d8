package org.solmerio.engine.commons.findings.location;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A location given by the qualified name of an entity within an element, e.g. a block of a Simulink model. For
 * dependencies between such entities it also holds the names of the signals that carry the dependency.
 */
public class QualifiedNameLocation extends ElementLocation {

	private static final long serialVersionUID = 1L;

	/** The qualified name of the entity. */
	@JsonProperty("qualifiedName")
	private final String qualifiedName;

	/** The names of the signals carrying a dependency at this location (may be empty). */
	@JsonProperty("signalNames")
	private final List<String> signalNames;

	/** Constructor. */
	@JsonCreator
	public QualifiedNameLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty("qualifiedName") String qualifiedName, @JsonProperty("signalNames") List<String> signalNames) {
		super(uniformPath);
		this.qualifiedName = qualifiedName;
		this.signalNames = signalNames == null ? new ArrayList<>() : new ArrayList<>(signalNames);
	}

	/** Returns the names of the signals carrying a dependency at this location. */
	public List<String> getSignalNames() {
		return signalNames;
	}

	@Override
	public String toLocationString() {
		return getUniformPath() + ":" + qualifiedName;
	}
}
