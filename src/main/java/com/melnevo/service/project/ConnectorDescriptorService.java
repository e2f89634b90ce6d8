/*
 * Returns one transport object for each connector descriptor the configuration registry creates,
 * for users allowed to configure projects.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;

/**
 * Provides access to information about the connectors available in the system.
 */
@Path("api/connector-descriptors")
public class ConnectorDescriptorService extends ApiBase {

	/** Returns connector descriptors available in the system. */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Operation(summary = "Get connector descriptors", description = "Retrieves connector descriptors available in the system.", tags = {
			"Project" })
	public List<ConnectorDescriptorTransport> getConnectorDescriptors() {
		List<ConnectorDescriptorTransport> result = new ArrayList<>();

		// The result keeps the registry's order. Each wrapper copies the descriptor's fields and
		// keeps only its visible options, sorted by the visibility comparator.
		for (ConnectorDescriptorBase descriptor : ConfigRegistry.getInstance().createAllDescriptors()) {
			result.add(new ConnectorDescriptorTransport(descriptor));
		}

		// If the registry yields no descriptors, an empty list is returned.
		return result;
	}

}
