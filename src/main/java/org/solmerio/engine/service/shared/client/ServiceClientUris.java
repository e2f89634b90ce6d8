package org.solmerio.engine.service.shared.client;

import java.net.URI;

import org.solmerio.lib.commons.version.Version;

/** Builds the URIs of the REST services of a remote server. */
public class ServiceClientUris {

	/** Returns the URI of a global service, e.g. ".../api/projects". */
	public static URI getGlobal(String service, ServerDetails serverDetails) {
		return URI.create(getBaseUrl(serverDetails) + "api/" + stripLeadingSlash(service));
	}

	/**
	 * Returns the URI of a global service in the given API version, e.g.
	 * ".../api/v5.2/projects".
	 */
	public static URI getGlobal(String service, ServerDetails serverDetails, Version apiVersion) {
		return URI.create(getBaseUrl(serverDetails) + "api/v" + apiVersion.getMajor() + "." + apiVersion.getMinor()
				+ "/" + stripLeadingSlash(service));
	}

	/** Returns the URL of the server, ending with a slash. */
	private static String getBaseUrl(ServerDetails serverDetails) {
		String url = serverDetails.getUrl();
		if (!url.endsWith("/")) {
			url += "/";
		}
		return url;
	}

	/** Removes leading slashes. */
	private static String stripLeadingSlash(String path) {
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}
}
