package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

/**
 * Identifies a project, either by its {@link InternalProjectId internal ID} or by
 * one of its {@link PublicProjectId public IDs}.
 */
@JsonDeserialize(using = ProjectIdBase.ProjectIdDeserializer.class)
public interface IProjectId extends Serializable {

	/** Returns whether this is an {@link InternalProjectId}. */
	boolean isInternal();
}
