package org.solmerio.engine.service.license;

import com.melnevo.index.usage_data.CommitterDisplayName;
import com.melnevo.index.usage_data.UsageDataCollector;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Service that reports the commiters names across projects that contribute to the license volume in the last 90 days.
 */
@Path("api/license/active-committer-names")
public class CommitterNamesService extends ApiBase {

	/** Returns all license contributing committers from the last 90 days from the whole server. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns active committers across all projects", tags = "License", description = "Returns all committers of the last 90 days (across all projects) that contribute to the license volume")
	public List<CommitterDisplayName> getListOfActiveCommitters() throws StorageException {
		// The no-argument variant covers every project on the server.
		UsageDataCollector usageDataCollector = new UsageDataCollector(serviceInfo.getIndexLayer());
		return usageDataCollector.getLastQuarterCommitterNames();
	}

	/**
	 * Returns all active license contributing committers from the last 90 days of a list of given projects.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns active committers for the given primary project IDs", tags = "License", description = "For the given list of primary project IDs, returns all committers of the last 90 days that contribute to the license volume. If an empty list is provided, all projects will be included (which is equivalent to performing a  GET query).")
	public List<CommitterDisplayName> getListOfActiveCommittersForProjects(@RequestBody(required = true) Set<String> projectIds) throws StorageException {
		UsageDataCollector usageDataCollector = new UsageDataCollector(serviceInfo.getIndexLayer());
		// According to the operation description, an empty set selects all projects and so matches
		// the GET result. This method does not check for that case; the collector handles it.
		return usageDataCollector.getLastQuarterCommitterNames(projectIds);
	}
}
