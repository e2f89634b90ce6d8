package org.solmerio.engine.service.api.cache.etag.contributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Interface for fragments of an E-Tag.
 */
public interface IETagContributor {

	/**
	 * Generates the part of an E-Tag for some request and service info.
	 */
	String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception;

}
