/*
 * Reports, for each authentication tool type marked as external, the server list that its provider
 * reads from the server option index. Each entry in the returned map is keyed by the enum name in
 * lower case.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/**
 * Provides a list of available authentication servers.
 */
@Path("api/auth/servers")
public class ServerListService extends ApiBase {

	@GET
	@Operation(summary = "Get authentication servers", description = "List configured authentication servers.",
			tags = { "Administration", "Users", "Groups" })
	@RequiresComplexPermission(EComplexPermission.MAY_VIEW_AUTHENTICATION_SERVERS)
	public Map<String, List<String>> getAvailableServers() throws StorageException {
		// The option index is opened once and shared by every provider call in the loop.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());
		Map<String, List<String>> serverLists = new HashMap<>();

		for (EAuthenticationTool serverType : EAuthenticationTool.values()) {
			// Types that are not external are skipped, so they never appear as keys in the map.
			if (!serverType.isExternal()) {
				continue;
			}

			IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
			// The key is the lower-case enum name, which matches the "ldap"/"crowd" style used by
			// the synchronization endpoints.
			serverLists.put(serverType.name().toLowerCase(), toolProvider.getServerList(optionIndex));
		}

		return serverLists;
	}
}
