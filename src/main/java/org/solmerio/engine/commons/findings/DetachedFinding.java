package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A finding that stands on its own, without a reference to the analysis that created it: its group and category,
 * its message, its location and further locations (siblings and a statement path) and free properties.
 */
public class DetachedFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the group the finding belongs to. */
	@JsonProperty("groupName")
	private final String groupName;

	/** The name of the category the finding belongs to. */
	@JsonProperty("categoryName")
	private final String categoryName;

	/** The message of the finding. */
	@JsonProperty("message")
	private final String message;

	/** The location of the finding. */
	@JsonProperty("location")
	private ElementLocation location;

	/** Further locations that belong to the same finding, e.g. the other instances of a clone. */
	@JsonProperty("siblingLocations")
	private final List<ElementLocation> siblingLocations = new ArrayList<>();

	/** The statements leading to the finding, e.g. from the source to the sink of tainted data. */
	@JsonProperty("statementPath")
	private final List<StatementPathElement> statementPath = new ArrayList<>();

	/** Further properties of the finding. */
	@JsonProperty("properties")
	private final Map<String, Object> properties = new LinkedHashMap<>();

	/** Constructor. */
	@JsonCreator
	public DetachedFinding(@JsonProperty("groupName") String groupName,
			@JsonProperty("categoryName") String categoryName, @JsonProperty("message") String message,
			@JsonProperty("location") ElementLocation location) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
	}

	/** Copy constructor. */
	protected DetachedFinding(DetachedFinding other) {
		this(other.groupName, other.categoryName, other.message, other.location);
		siblingLocations.addAll(other.siblingLocations);
		statementPath.addAll(other.statementPath);
		properties.putAll(other.properties);
	}

	/** Returns the name of the group the finding belongs to. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the name of the category the finding belongs to. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the message of the finding. */
	public String getMessage() {
		return message;
	}

	/** Returns the location of the finding. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location of the finding. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the readable string of the location, e.g. <code>src/A.java:12-14</code>. */
	@JsonIgnore
	public String getLocationString() {
		return location.toLocationString();
	}

	/** Returns the uniform path of the location. */
	@JsonIgnore
	public String getLocationPathString() {
		return location.getUniformPath();
	}

	/** Returns the further locations that belong to the same finding. */
	public List<ElementLocation> getSiblingLocations() {
		return siblingLocations;
	}

	/** Adds a further location that belongs to the same finding. */
	public void addSiblingLocation(ElementLocation siblingLocation) {
		siblingLocations.add(siblingLocation);
	}

	/** Returns the statements leading to the finding. */
	public List<StatementPathElement> getStatementPath() {
		return statementPath;
	}

	/** Returns the further properties of the finding. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/** Sets a further property of the finding. */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public String toString() {
		return getLocationString() + ": " + categoryName + "/" + groupName + ": " + message;
	}
}
