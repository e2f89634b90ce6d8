package org.solmerio.engine.service.api.cache;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;
import org.solmerio.engine.service.api.factory.ServiceInfoFactory;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Applies the {@link Cache} annotation of resource methods or classes: GET
 * requests whose ETag (built from the annotation's contributors) matches the
 * If-None-Match header are answered with 304 (Not Modified); successful
 * responses get the ETag and a Cache-Control header with the annotation's max
 * age.
 */
@Provider
public class CacheFeature implements DynamicFeature {

	/** {@inheritDoc} */
	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		// The filter runs after authentication and authorization, so a 304 is only sent to
		// callers that may see the resource.
		// An annotation of the method takes precedence over one of the resource class.
		Optional<Cache> cache = ServiceAnnotationUtils.getMethodAnnotation(resourceInfo, Cache.class);
		if (cache.isEmpty()) {
			cache = Optional.ofNullable(resourceInfo.getResourceClass().getAnnotation(Cache.class));
		}
		cache.ifPresent(annotation -> context.register(new CacheFilter(annotation), Priorities.USER));
	}

	/** Filter for one resource method annotated with {@link Cache}. */
	private static class CacheFilter implements ContainerRequestFilter, ContainerResponseFilter {

		/** Request property holding the ETag computed for the request. */
		private static final String ETAG_PROPERTY = CacheFilter.class.getName() + ".etag";

		/** The annotation of the resource method. */
		private final Cache cache;

		/** Constructor. */
		private CacheFilter(Cache cache) {
			this.cache = cache;
		}

		/** {@inheritDoc} */
		@Override
		public void filter(ContainerRequestContext requestContext) {
			if (!isGet(requestContext) || cache.eTagContributors().length == 0) {
				return;
			}
			String etag = computeETag(requestContext);
			requestContext.setProperty(ETAG_PROPERTY, etag);
			if (getBrowserETags(requestContext).contains(etag)) {
				requestContext.abortWith(Response.notModified(new EntityTag(etag))
						.header(HttpHeaders.CACHE_CONTROL, getCacheControl()).build());
			}
		}

		/** {@inheritDoc} */
		@Override
		public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
			if (!isGet(requestContext)
					|| responseContext.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
				return;
			}
			responseContext.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL, getCacheControl());
			Object etag = requestContext.getProperty(ETAG_PROPERTY);
			if (etag != null) {
				responseContext.getHeaders().putSingle(HttpHeaders.ETAG, new EntityTag((String) etag));
			}
		}

		/** Returns the value of the Cache-Control header. */
		private String getCacheControl() {
			if (cache.maxAge() > 0) {
				return "max-age=" + cache.maxAge();
			}
			return "no-cache";
		}

		/** Builds the ETag from the fragments of all contributors. */
		private String computeETag(ContainerRequestContext requestContext) {
			IMelnevoServiceInfo serviceInfo = (IMelnevoServiceInfo) requestContext.getProperty(ServiceInfoFactory.KEY);
			List<String> fragments = new ArrayList<>();
			for (Class<? extends IETagContributor> contributorClass : cache.eTagContributors()) {
				try {
					IETagContributor contributor = contributorClass.getDeclaredConstructor().newInstance();
					fragments.add(contributor.generateETagFragment(requestContext, serviceInfo));
				} catch (Exception e) {
					throw new InternalServerErrorException(
							"Could not compute ETag fragment of " + contributorClass.getSimpleName(), e);
				}
			}
			return DigestUtils.sha1Hex(String.join("|", fragments));
		}

		/** Returns the ETags of the If-None-Match header without quotes and weakness prefix. */
		private static List<String> getBrowserETags(ContainerRequestContext requestContext) {
			List<String> etags = new ArrayList<>();
			String header = requestContext.getHeaderString(HttpHeaders.IF_NONE_MATCH);
			if (header == null) {
				return etags;
			}
			for (String tag : header.split(",")) {
				String etag = tag.trim();
				if (etag.startsWith("W/")) {
					etag = etag.substring(2);
				}
				if (etag.length() >= 2 && etag.startsWith("\"") && etag.endsWith("\"")) {
					etag = etag.substring(1, etag.length() - 1);
				}
				etags.add(etag);
			}
			return etags;
		}

		/** Returns whether the request is a GET request. */
		private static boolean isGet(ContainerRequestContext requestContext) {
			return HttpMethod.GET.equals(requestContext.getMethod());
		}
	}
}
