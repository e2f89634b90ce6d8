package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A public ID (or alias) of a project as used by clients. A project may have several public IDs,
 * the first of which is its primary one.
 */
@IndexValueClass(containedInBackup = true)
@JsonDeserialize(using = JsonDeserializer.None.class)
public class PublicProjectId extends ProjectIdBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator(mode = JsonCreator.Mode.DELEGATING)
	public PublicProjectId(String id) {
		super(id);
	}

	/** Creates a public project ID from the given string. */
	public static PublicProjectId of(String id) {
		return new PublicProjectId(id);
	}

	/** Converts the given ID strings to public project IDs, keeping their order. */
	public static List<PublicProjectId> of(Collection<String> ids) {
		return ids.stream().map(PublicProjectId::new).toList();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInternal() {
		return false;
	}
}
