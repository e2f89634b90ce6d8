package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The internal ID of a project. It never changes during the lifetime of a project and names the
 * project's storage system. Internal IDs may not be used as public IDs and vice versa.
 */
@IndexValueClass(containedInBackup = true)
@JsonDeserialize(using = JsonDeserializer.None.class)
public class InternalProjectId extends ProjectIdBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Format of generated internal IDs (a UUID). */
	private static final Pattern INTERNAL_ID_PATTERN = Pattern
			.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

	/** Constructor. */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public InternalProjectId(String id) {
		super(id);
	}

	/** Creates a new, random internal ID. */
	public static InternalProjectId create() {
		return new InternalProjectId(createRandomId());
	}

	/** Returns whether the given string has the format of a generated internal ID. */
	public static boolean isInternalIdFormat(String id) {
		return id != null && INTERNAL_ID_PATTERN.matcher(id).matches();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInternal() {
		return true;
	}
}
