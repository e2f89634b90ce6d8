package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * API for looking up public project IDs via internal IDs and vice versa.
 */
@Path("api/project-ids")
public class ProjectIdResolutionService extends ApiBase {

	/**
	 * Returns all available project IDs in the system, grouped by their primary public ID.
	 */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get project IDs", tags = "Project",
			description = "Returns available internal and public project IDs, grouped by primary public ID.")
	public Map<PublicProjectId, ProjectIdEntry> getIdMap() throws StorageException {
		// Collectors.toMap throws on duplicate keys, so this relies on primary public IDs being
		// unique across projects. The map's order is unspecified.
		return openGlobalIndex(ProjectIndex.class).getAllProjectInfos().stream()
				.collect(Collectors.toMap(ProjectInfo::getPrimaryPublicId,
						info -> new ProjectIdEntry(info.getInternalId(), info.getPublicIds())));
	}

	/**
	 * Resolves project IDs and returns a list of all public IDs which are associated with the given ID
	 */
	@GET
	@Path("{projectId}")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get project IDs", tags = "Project",
			description = "Returns all public project IDs associated with the given ID.")
	public List<PublicProjectId> getPublicIds(@PathParam("projectId") IProjectId projectId) throws StorageException {
		// Accepts an internal ID or any public ID, so aliases resolve to the same project's full
		// list of public IDs.
		return resolveProject(projectId).getPublicIds();
	}

	/**
	 * Resolves project IDs and returns the primary public ID which is associated with the given ID
	 */
	@GET
	@Path("{projectId}/primary")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get primary project ID", tags = "Project",
			description = "Returns the primary public project ID associated with the given ID.")
	public PublicProjectId getPrimaryPublicId(@PathParam("projectId") IProjectId projectId) throws StorageException {
		return resolveProject(projectId).getPrimaryPublicId();
	}

	/**
	 * Resolves project IDs and returns the internal project ID which is associated with the given ID
	 */
	@GET
	@Path("{projectId}/internal")
	@RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
	@Operation(summary = "Get internal project ID", tags = "Project",
			description = "Returns the internal project ID associated with the given ID.")
	public InternalProjectId getInternalId(@PathParam("projectId") IProjectId projectId) throws StorageException {
		return resolveProject(projectId).getInternalId();
	}

	/**
	 * Resolves a given project ID (either internal ID or public ID) to its project infos.
	 */
	private ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		// Opens the global project index on every call; the ID may be internal or public.
		return openGlobalIndex(ProjectIndex.class).resolveProject(projectId);
	}

	/** Data structure for exporting the ID map as JSON. */
	@ExportToTypeScript
	private static class ProjectIdEntry {

		/** The internal project ID. */
		@JsonProperty("internalId")
		private final InternalProjectId internalProjectId;

		/** The public project IDs. */
		@JsonProperty("publicIds")
		private final List<PublicProjectId> publicProjectIds;

		/**
		 * Constructor.
		 *
		 * @param internalProjectId  The internal project ID.
		 * @param publicProjectIds   The public project IDs.
		 */
		private ProjectIdEntry(InternalProjectId internalProjectId, List<PublicProjectId> publicProjectIds) {
			// The list is stored as given and serialized as "publicIds", next to "internalId".
			this.internalProjectId = internalProjectId;
			this.publicProjectIds = publicProjectIds;
		}
	}
}
