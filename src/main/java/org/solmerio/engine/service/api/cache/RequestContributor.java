package org.solmerio.engine.service.api.cache;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.HttpHeaders;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.User;

/**
 * Contributes the request itself to the ETag: the URI with its query, the
 * accepted media types and the user (as the response may depend on the user's
 * permissions).
 */
public class RequestContributor implements IETagContributor {

	/** {@inheritDoc} */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) {
		User user = serviceInfo.getUser();
		String request = requestContext.getUriInfo().getRequestUri() + "|"
				+ requestContext.getHeaderString(HttpHeaders.ACCEPT) + "|" + (user == null ? "" : user.getUsername());
		return DigestUtils.sha1Hex(request);
	}
}
