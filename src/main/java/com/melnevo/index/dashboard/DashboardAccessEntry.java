package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** An entry granting a user or a group access to a dashboard. */
public class DashboardAccessEntry implements Serializable {

	/** Version ID used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The kind of the entity that is granted access. */
	public enum EType {

		/** A single user. */
		USER,

		/** All members of a group. */
		GROUP
	}

	/** The kind of the entity. */
	@JsonProperty("type")
	private final EType type;

	/** The name of the user or group. */
	@JsonProperty("name")
	private String name;

	/** The granted right. */
	@JsonProperty("accessRight")
	private final EDashboardAccessRight accessRight;

	/** Constructor. */
	@JsonCreator
	public DashboardAccessEntry(@JsonProperty("type") EType type, @JsonProperty("name") String name,
			@JsonProperty("accessRight") EDashboardAccessRight accessRight) {
		this.type = type;
		this.name = name;
		this.accessRight = accessRight;
	}

	/** Returns the kind of the entity. */
	public EType getType() {
		return type;
	}

	/** Returns the name of the user or group. */
	public String getName() {
		return name;
	}

	/** Sets the name of the user or group. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the granted right. */
	public EDashboardAccessRight getAccessRight() {
		return accessRight;
	}
}
