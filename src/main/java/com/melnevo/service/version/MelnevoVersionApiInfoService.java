package com.melnevo.service.version;

import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;

/**
 * Service that allows querying the current version of Melnevo. Users should be able to query this service without
 * having to log in, as they might have to re-login due to a version change.
 */
@Path("api/version")
public class MelnevoVersionApiInfoService extends ApiBase {

	/**
	 * Responds with the current and minimum supported API versions and the admin contact URL. The patch versions are
	 * hidden if version display is disabled and the user may not view the system status.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@RequiresNoLogin
	@Operation(summary = "Get API version", description = "Returns information about the service API.", tags = "API")
	public ServiceApiInfo getApiVersion() throws StorageException {
		String adminContactUrl = null;
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		AdminContactUrlOption option = ServerOptionRegistry.getInstance().getServerOption(
				"admin.contact.url", AdminContactUrlOption.class, serverOptionIndex);

		if (option != null && !StringUtils.isEmpty(option.url)) {
			adminContactUrl = option.url;
		}

		Version current = EMelnevoVersion.CURRENT_VERSION.toVersionObject();
		Version minSupported = EMelnevoVersion.MIN_SUPPORTED_API_VERSION.toVersionObject();

		if (EFeatureToggle.DISABLE_VERSION_DISPLAY.isEnabled() && !getPermissions().mayViewSystemStatus()) {
			current = new Version(current.getMajor(), current.getMinor(), 0);
			minSupported = new Version(minSupported.getMajor(), minSupported.getMinor(), 0);
		}

		return new ServiceApiInfo(current, minSupported, adminContactUrl);
	}
}
