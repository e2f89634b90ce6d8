package org.solmerio.engine.service.api.filter.response;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This filter ensures responses with media-type <code>text/*</code> (except
 * javascript) have the charset set, defaulting to UTF-8.
 */
@Provider
@Priority(Priorities.HEADER_DECORATOR)
public class CharsetResponseFilter implements ContainerResponseFilter {

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		// A null media type, as for a response without an entity, is left untouched.
		MediaType responseMediaType = response.getMediaType();
		// Only the top-level type "text" is compared, so text/html and text/csv qualify as well.
		// The subtype alone is compared against javascript. For example, "text/html" becomes
		// "text/html;charset=UTF-8", while "text/plain;charset=ISO-8859-1" keeps its charset.
		if (responseMediaType == null || !responseMediaType.getType().equals(MediaType.TEXT_PLAIN_TYPE.getType())
				|| responseMediaType.getSubtype().equals(MoreMediaTypes.TEXT_JAVASCRIPT_TYPE.getSubtype())
				|| responseMediaType.getParameters().containsKey("charset")) {
			return;
		}

		// Ensure correct encoding header for content type: we transmit UTF-8
		// unless another charset is explicitly set
		response.getHeaders()
				.putSingle(HttpHeaders.CONTENT_TYPE, responseMediaType.withCharset(FileSystemUtils.UTF8_ENCODING));
	}
}
