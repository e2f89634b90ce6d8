package com.melnevo.service.version;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that allows querying the current version of Melnevo. Users should be able to query this service without
 * having to log in, as they might have to re-login due to a version change.
 * 
 * Legacy variant of {@link MelnevoVersionApiInfoService}.
 */
@LegacyApi
@Path("service-api-info")
@Hidden
public class LegacyServiceApiInfoService extends ApiBase {
	/**
	 * Responds with the current and minimum supported service API versions and the admin contact URL.
	 */
	@GET
	@RequiresNoLogin
	@Operation(summary = "Get API version", description = "Returns information about the service API.")
	public ServiceApiInfo getApiVersion() throws StorageException {
		String adminContextUrl = "<no admin contact provided>";
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		AdminContactUrlOption option = ServerOptionRegistry.getInstance().getServerOption(
				"admin.contact.url", AdminContactUrlOption.class, serverOptionIndex);

		if (option != null && !StringUtils.isEmpty(option.url)) {
			adminContextUrl = option.url;
		}

		return new ServiceApiInfo(EServiceApiVersion.CURRENT_VERSION.getVersionNumber(),
				EServiceApiVersion.MIN_SUPPORTED_VERSION.getVersionNumber(), adminContextUrl);
	}
}
