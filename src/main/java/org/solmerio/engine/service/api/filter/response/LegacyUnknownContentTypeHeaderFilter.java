package org.solmerio.engine.service.api.filter.response;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.service.api.versioning.VersionedMediaTypeUtils;

/**
 * This filter will add an "application/xml" content type to any response for
 * which it is unclear if the client would know how to interpret an unspecified
 * content-type or no content-type at all, i.e. responses without a content
 * type or with one that is neither XML, JSON, {@code text/plain} nor
 * {@code text/html}. Responses with {@code text/xml} are also converted to
 * {@code application/xml}.
 */
@Priority(2999)
public class LegacyUnknownContentTypeHeaderFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		// text/xml is rewritten to application/xml even when isUnknownMediaType treats it as
		// known.
		if (isUnknownMediaType(response.getMediaType()) || MediaType.TEXT_XML_TYPE.isCompatible(response.getMediaType()))
			response.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_XML);
	}

	private static boolean isUnknownMediaType(MediaType mediaType) {
		return mediaType == null || (!VersionedMediaTypeUtils.isApplicableForSubtype(mediaType, "xml") && !VersionedMediaTypeUtils
				.isApplicableForSubtype(mediaType, "json") && !mediaType.isCompatible(MediaType.TEXT_PLAIN_TYPE)
				&& !mediaType.isCompatible(MediaType.TEXT_HTML_TYPE));
	}
}
