package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import java.util.Objects;
import java.util.UUID;

/**
 * Base class of project IDs: a non-empty string. Two IDs are equal if they are of the same kind
 * and have the same string.
 */
public abstract class ProjectIdBase implements IProjectId, Comparable<ProjectIdBase> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The ID string. */
	public final String projectId;

	/** Constructor. */
	protected ProjectIdBase(String id) {
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("Project ID must not be empty.");
		}
		this.projectId = id;
	}

	/**
	 * Converts the given string to a project ID: strings in the form of an internal ID (a UUID)
	 * become an {@link InternalProjectId}, all others a {@link PublicProjectId}.
	 *
	 * @throws IllegalArgumentException if the string is null or empty.
	 */
	public static ProjectIdBase convert(String id) {
		if (InternalProjectId.isInternalIdFormat(id)) {
			return new InternalProjectId(id);
		}
		return new PublicProjectId(id);
	}

	/** {@inheritDoc} */
	@Override
	@JsonValue
	public String toString() {
		return projectId;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other != null && other.getClass() == getClass() && projectId.equals(((ProjectIdBase) other).projectId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(getClass().getSimpleName(), projectId);
	}

	/** Compares by ID string. */
	@Override
	public int compareTo(ProjectIdBase other) {
		return projectId.compareTo(other.projectId);
	}

	/** Returns a new random ID string in the form of an internal ID. */
	/* package */static String createRandomId() {
		return UUID.randomUUID().toString();
	}

	/** Reads an {@link IProjectId} from its JSON string with {@link #convert(String)}. */
	public static class ProjectIdDeserializer extends StdDeserializer<IProjectId> {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public ProjectIdDeserializer() {
			super(IProjectId.class);
		}

		/** {@inheritDoc} */
		@Override
		public IProjectId deserialize(JsonParser parser, DeserializationContext context) throws IOException {
			String id = parser.getValueAsString();
			if (id == null || id.isEmpty()) {
				return null;
			}
			return convert(id);
		}
	}
}
