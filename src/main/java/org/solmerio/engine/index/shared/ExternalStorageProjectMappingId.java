package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * ID under which a project's data is stored in an external storage backend. It is created once
 * with the project and kept when the project's internal ID changes.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalStorageProjectMappingId implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The ID string. */
	private final String id;

	/** Constructor. */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public ExternalStorageProjectMappingId(String id) {
		this.id = Objects.requireNonNull(id);
	}

	/** Creates a new random ID. */
	public static ExternalStorageProjectMappingId create() {
		return new ExternalStorageProjectMappingId(UUID.randomUUID().toString());
	}

	/** {@inheritDoc} */
	@Override
	@JsonValue
	public String toString() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof ExternalStorageProjectMappingId otherId && id.equals(otherId.id);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
