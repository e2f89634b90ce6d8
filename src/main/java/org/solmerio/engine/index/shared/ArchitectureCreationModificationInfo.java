package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Who created or last modified an architecture, and when. */
@IndexValueClass(containedInBackup = true)
public class ArchitectureCreationModificationInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The user who made the change. */
	@JsonProperty("user")
	private final String user;

	/** Time of creation. */
	@JsonProperty("creationDate")
	private final long creationDate;

	/** Time of the last modification. */
	@JsonProperty("modificationDate")
	private final long modificationDate;

	/** Constructor for a newly created architecture. */
	public ArchitectureCreationModificationInfo(String user, long creationDate) {
		this(user, creationDate, creationDate);
	}

	/** Constructor. */
	@JsonCreator
	public ArchitectureCreationModificationInfo(@JsonProperty("user") String user,
			@JsonProperty("creationDate") long creationDate, @JsonProperty("modificationDate") long modificationDate) {
		this.user = user;
		this.creationDate = creationDate;
		this.modificationDate = modificationDate;
	}

	/** @see #user */
	public String getUser() {
		return user;
	}

	/** @see #creationDate */
	public long getCreationDate() {
		return creationDate;
	}

	/** @see #modificationDate */
	public long getModificationDate() {
		return modificationDate;
	}
}
