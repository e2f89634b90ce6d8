/*
 * GET endpoint that returns, for each project visible to the caller, its connector configurations,
 * keyed by the project's primary public ID as a string. Each project's configuration is read
 * through ProjectUtils with the index layer. A storage failure for one project is logged and
 * recorded as an empty list, so the remaining projects are still returned.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;

/** REST service to query the connectors configuration of all projects */
@Path(value = "api/project-connectors")
@ServiceType(EServiceType.WEB_UI)
public class ProjectsConnectorsService extends ApiBase {

	/**
	 * No permission check is declared because the result is limited to the projects the caller's
	 * permissions make visible.
	 */
	@GET
	@Operation(summary = "Returns all projects' connectors", description = "Returns information about the connector "
			+ "configurations associated with each project by its ID (not alias). The service returns the connector "
			+ "configurations only for projects visible to the user and thus no permissions are required.")
	@RequiresNoPermission
	public Map<String, List<ConnectorConfiguration>> getProjectsConnectors() throws StorageException {
		Map<String, List<ConnectorConfiguration>> connectorMap = new HashMap<>();
		// The caller's visible projects, requested with both flags true, bound the whole response.
		List<ProjectInfo> visibleProjects = serviceInfo.getPermissions().getVisibleProjects(true, true);
		for (ProjectInfo project : visibleProjects) {
			try {
				ProjectConfiguration configuration = ProjectUtils.retrieveProjectConfig(project, getIndexLayer());
				// Keyed by primary public ID rather than alias; the HashMap gives no key order.
				connectorMap.put(project.getPrimaryPublicId().toString(), configuration.getConnectors());
			} catch (StorageException e) {
				LogManager.getLogger().error("Error retrieving project configuration for " + project
						+ ": " + e.toString() + ". This may indicate an incomplete project deletion. You can"
						+ " force delete incompletely deleted projects with the force-delete option of the"
						+ " project delete service.", e);
				// The failed project still gets an entry, so the map has a key for every visible
				// project that was processed.
				connectorMap.put(project.getPrimaryPublicId().toString(), Collections.emptyList());
			}
		}
		return connectorMap;
	}
}
