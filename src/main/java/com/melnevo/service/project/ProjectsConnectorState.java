/*
 * Immutable JSON payload, also exported to TypeScript, mapping each project's public ID to its
 * connector status. Jackson builds it through the annotated constructor and writes the single
 * field under the name connectorStatuses.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Container for all {@link ProjectConnectorStatus}s of all relevant projects.
 */
@ExportToTypeScript
public class ProjectsConnectorState {

	/**
	 * JSON name of {@link #connectorStatuses}.
	 */
	private static final String CONNECTOR_STATUSES_PROPERTY = "connectorStatuses";

	/**
	 * Mapping of projects to their connector state.
	 */
	@JsonProperty(CONNECTOR_STATUSES_PROPERTY)
	private final UnmodifiableMap<PublicProjectId, ProjectConnectorStatus.EConnectorStatus> connectorStatuses;

	/**
	 * Jackson calls this on deserialization, binding the same property name that the field is
	 * serialized under.
	 */
	@JsonCreator
	public ProjectsConnectorState(
			@JsonProperty(CONNECTOR_STATUSES_PROPERTY) Map<PublicProjectId, ProjectConnectorStatus.EConnectorStatus> connectorStatuses) {
		// Held as an UnmodifiableMap so holders of this object cannot change the statuses through
		// it.
		this.connectorStatuses = CollectionUtils.asUnmodifiable(connectorStatuses);
	}

}
