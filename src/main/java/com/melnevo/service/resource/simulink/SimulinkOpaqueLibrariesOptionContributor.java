/*
 * Adds the project's opaque libraries option, serialized to JSON, to the etag of the cached
 * Simulink endpoints. Responses built under different option settings therefore get different
 * etags.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/** An etag contributor for the opaque libraries option */
public class SimulinkOpaqueLibrariesOptionContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext containerRequestContext,
			IMelnevoServiceInfo melnevoServiceInfo) throws Exception {
		// The option index is opened with a null history option, the same way the model service
		// opens it when it reads this option for block UI data.
		ProjectOptionIndex projectOptionIndex = melnevoServiceInfo.getProjectStorageSystem()
				.openProjectIndex(ProjectOptionIndex.class, null);
		SimulinkOpaqueLibrariesOption simulinkOpaqueLibrariesOption = SimulinkOpaqueLibrariesOption
				.loadFromIndex(projectOptionIndex);
		return JsonUtils.serializeToJSON(simulinkOpaqueLibrariesOption);
	}
}
