/*
 * Offers admin-only endpoints to inspect and clear the global Jira cache index. They list
 * connection configurations with passwords anonymized, list the stored issue ids of one
 * configuration, clear one configuration, or clear the whole store. Each call opens the global
 * index itself, and the service keeps no state of its own.
 */
package com.melnevo.service.debug;

import com.melnevo.index.issues.jira.JiraConnectionConfiguration;
import com.melnevo.index.issues.jira.JiraGlobalCacheIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Service to inspect and manipulate the Jira global cache.
 */
@Path("api/debug/jira-global-cache")
public class DebugJiraGlobalCacheService extends ApiBase {

	/** Returns an overview list about the contents in the global cache */
	@GET
	@Operation(summary = "Returns an overview of the content in the global Jira cache index",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<JiraConnectionConfiguration> getCacheInformation() throws StorageException {
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		List<JiraConnectionConfiguration> allConfigurations = index.getAllConfigurations();
		// Each configuration's password is anonymized in place before the list is serialized to
		// JSON.
		allConfigurations.forEach(JiraConnectionConfiguration::anonymizePassword);
		return allConfigurations;
	}

	/** Returns a list of all ids of issues contained in the cache for a configuration id. */
	@GET
	@Path("{configurationId}")
	@Operation(summary = "Returns a list of all ticket ids known for a configuration id.",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<String> getConfigurationInformation(@PathParam("configurationId") int configurationId)
			throws StorageException {
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		// configurationId is converted to int by JAX-RS, so a non-numeric path segment never
		// reaches this method.
		return index.getAllStoredIssueIds(configurationId);
	}

	/** Clears the entire global Jira cache */
	@DELETE
	@Operation(summary = "Clears the entire global Jira cache", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearCache() throws StorageException {
		// Clears the store named "jira-global-cache" directly rather than through
		// JiraGlobalCacheIndex, removing entries for every configuration at once.
		StorageUtils.clearStore(getGlobalStorageSystem().openStore("jira-global-cache"));
	}

	/** Clears the global Jira cache for the given configuration */
	@DELETE
	@Path("{configurationId}")
	@Operation(summary = "Clears the global Jira cache for the given configuration id",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearCache(@PathParam("configurationId") int configurationId) throws StorageException {
		JiraGlobalCacheIndex index = openGlobalIndex(JiraGlobalCacheIndex.class);
		// Removes only the entries of this configuration id and leaves the others in place.
		index.clearForConfigurationId(configurationId);
	}
}
