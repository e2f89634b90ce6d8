package org.solmerio.engine.service.api.versioning;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.migration.EMelnevoVersion;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Provider;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Check the version of the service based on URI path ({@code api/v5.2.1/...}).
 *
 * <p>
 * This reads, strips, converts and sets the correct {@link MediaType} for endpoints in the {@code api} sub-tree. All
 * other paths are handled normally.
 * </p>
 */
@PreMatching
@Provider
public class VersionUriSupport implements ContainerRequestFilter, ContainerResponseFilter {

	/**
	 * Matches "api/v5.2.1/", "api/v5_2/" or "api/v5.2.x/". The trailing slash is required, and the
	 * patch part is optional.
	 */
	private static final Pattern VERSIONED_URI =
			Pattern.compile("api/v([0-9]+)[._]([0-9]+)(?:[._]([0-9]+|[Xx]))?/");

	/**
	 * The response filter uses this property's presence to tell that the request used a versioned
	 * URI.
	 */
	private static final String ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY = "original_accept_header";

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// first, check the URI for a Melnevo version
		UriInfo uriInfo = requestContext.getUriInfo();
		String eventuallyVersionedPath = uriInfo.getPath();
		Optional<Pair<EMelnevoVersion, String>> versionAndRewrittenPath = parseUriVersion(eventuallyVersionedPath);
		if (versionAndRewrittenPath.isEmpty()) {
			// the request does not address one of our versioned endpoints.
			return;
		}

		EMelnevoVersion version = versionAndRewrittenPath.get().getFirst();

		// now, strip the path out and replace the request path by a fully rewritten request path. This enables all
		// matchers (resource methods and resource locators) to do their matching business without any problems.
		String nonVersionedPath = uriInfo.getBaseUri().getPath() + versionAndRewrittenPath.get().getSecond();
		UriBuilder newUri = UriBuilder.fromUri(uriInfo.getRequestUri()).replacePath(nonVersionedPath);
		requestContext.setRequestUri(newUri.build());

		// another thing we need to do is to store the incoming Accept header for later and replace it immediately
		// with an internal representation. A ContainerResponseFilter will revert this change.
		requestContext.setProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY, requestContext.getAcceptableMediaTypes());
		List<MediaType> versionedMediaTypes =
				VersionedMediaTypeUtils.convertToVersionedMediaTypes(requestContext.getAcceptableMediaTypes(), version);
		requestContext.getHeaders().put(
				HttpHeaders.ACCEPT,
				CollectionUtils.map(versionedMediaTypes, MediaType::toString)
		);
	}

	/**
	 * Extracts the version and strips it from the given uri. If the patch version is missing or given as 'x', it is
	 * replaced with {@link Integer#MAX_VALUE}.
	 */
	@VisibleForTesting
	static Optional<Pair<EMelnevoVersion, String>> parseUriVersion(String eventuallyVersionedPath) {
		Matcher matcher = VERSIONED_URI.matcher(eventuallyVersionedPath);

		// lookingAt anchors the match at the path start, so "api/v…" nested deeper in the path is
		// not treated as versioned.
		if (!matcher.lookingAt()) {
			// no versioned path found
			return Optional.empty();
		}
		// A digit run beyond int range makes parseInt throw NumberFormatException.
		int majorVersion = Integer.parseInt(matcher.group(1));
		int minorVersion = Integer.parseInt(matcher.group(2));
		// this one might be 'X' ... take care!
		String patchVersionString = matcher.group(3);
		// MAX_VALUE lets the lookup accept every patch level. For example, "v5.2" resolves to the
		// last 5.2.y version.
		int patchVersion = Integer.MAX_VALUE;
		if (patchVersionString != null && !patchVersionString.equalsIgnoreCase("x")) {
			patchVersion = Integer.parseInt(patchVersionString);
		}

		EMelnevoVersion version = getClosestMatchingMelnevoVersion(majorVersion, minorVersion, patchVersion);
		// lookingAt already matched at index 0, so the first match replaced here is that prefix.
		// For example, "api/v5.2.1/projects" becomes "api/projects".
		String nonVersionedPath = matcher.replaceFirst("api/");
		return Optional.of(new Pair<>(version, nonVersionedPath));
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		@SuppressWarnings("unchecked")
		List<MediaType> originalAcceptedMediaTypes =
				(List<MediaType>) requestContext.getProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY);

		if (originalAcceptedMediaTypes == null) {
			// the request did not address a versioned URI.
			return;
		}

		MediaType mediaType = responseContext.getMediaType();

		// if media type of the response does not match any of the original accepted media types, set the Content-Type
		// header with the non-versioned media type.
		if (mediaType == null || originalAcceptedMediaTypes.contains(mediaType)) {
			return;
		}

		responseContext.getHeaders().putSingle(
				HttpHeaders.CONTENT_TYPE,
				VersionedMediaTypeUtils.convertToNonVersionedMediaType(mediaType).toString()
		);
	}

	/**
	 * Find the closest matching version we have. This is used, when the client does not exactly match our
	 * implementation. The last known version that is not greater than the requested one (compared by major, then
	 * minor, then patch) is returned, falling back to 1.0.0.
	 */
	static EMelnevoVersion getClosestMatchingMelnevoVersion(int majorVersion, int minorVersion, int patchVersion) {
		// Versions are compared by major, then minor, then patch, and the last match in declaration
		// order wins. For a request of 6.1.x against 5.9.0, 6.0.3 and 6.1.2, all three are not
		// greater, so 6.1.2 is chosen. If nothing matches, 1.0.0 is returned.
		EMelnevoVersion bestMatch = EMelnevoVersion.VERSION_1_0_0;

		for (EMelnevoVersion version : EMelnevoVersion.values()) {
			if (version.getMajor() < majorVersion
					|| (version.getMajor() == majorVersion && (version.getMinor() < minorVersion
					|| (version.getMinor() == minorVersion && version.getPatch() <= patchVersion)))) {
				bestMatch = version;
			}
		}

		return bestMatch;
	}
}
