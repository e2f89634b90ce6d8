package com.melnevo.service.help;

import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/** Serves the Melnevo documentation. */
@ServiceType(EServiceType.WEB_UI)
@Path("documentation")
public class DocumentationService extends ApiBase {

	/** The directory */
	private static final String DOCUMENTATION_DIRECTORY = "documentation";

	/** The amount of seconds a user or proxy may cache the documentation server responses. */
	private static final int DOCUMENTATION_CACHE_SECONDS = 36000;

	/** Pattern to patch the "href" or "src" attributes of HTML tags according to Melnevo's URL scheme */
	private static final Pattern HREF_OR_SRC = Pattern.compile("( (href|src)=[\"'])/");

	/** Path to the documentation asset directory */
	private static final String META_INF_DOCUMENTATION = "/META-INF/documentation/";

	/**
	 * Serves the public documentation.
	 */
	@Operation(summary = "Browse the Melnevo documentation")
	@GET
	@RequiresNoLogin
	@Path("{path: .*}")
	@Cache(maxAge = DOCUMENTATION_CACHE_SECONDS)
	public Response getDocsContent(@PathParam("path") String path) throws StorageException, MalformedURLException {
		// A path with an empty last segment gets "index.html" appended, e.g. "guide/" becomes
		// "guide/index.html". So does a path naming a directory that has an index.html, e.g.
		// "guide" becomes "guide/index.html".
		if ("".equals(StringUtils.getLastPart(path, '/'))) {
			path += "index.html";
		} else if (Resource.asOptional(getClass(), META_INF_DOCUMENTATION + path + "/index.html").isPresent()) {
			// we also serve URLs without the trailing slash
			path += "/index.html";
		}

		// A path with no matching resource is answered as an internal server error.
		Resource resource = Resource.asOptional(getClass(), META_INF_DOCUMENTATION + path)
				.orElseThrow(() -> new InternalServerErrorException("Could not find documentation at expected location!"));
		return ResponseUtils.getResponseForAsset(resource.getName(), patchResource(resource));
	}

	/**
	 * Patches the given resource, so that it works as expected when the Melnevo server is not running on
	 * the root of the domain. Returns the (possibly modified) data of the patched resource.
	 */
	private byte[] patchResource(Resource resource) throws StorageException, MalformedURLException {
		// Only HTML, CSS, JS and manifest.json are rewritten; all other assets are served byte for
		// byte.
		if (!needsToBePatched(resource)) {
			return resource.getAsByteArray();
		}

		String content = resource.getContentAsRawString();
		String location = getLocationPrefix();

		if (resource.hasExtension("html")) {
			// A root-relative attribute such as ` href="/x` becomes ` href="<location>x`. The
			// location is quoted because "$" or "\" in it would otherwise be read as group
			// references.
			content = HREF_OR_SRC.matcher(content).replaceAll("$1" + Matcher.quoteReplacement(location));
		} else if (resource.hasExtension("css")) {
			// Only `url(/` followed by "assets" is rewritten, e.g. `url(/assets/a.png` becomes
			// `url(<location>assets/a.png`.
			content = content.replaceAll("(url\\()/(?=assets)", "$1" + location);
		} else if (resource.hasExtension("js")) {
			content = content.replace("\"/service-worker.js\"", "\"" + location + "service-worker.js\"");
			// Rewrites a single-letter property set to the root path, e.g. `.a="/"`.
			content = content.replaceAll("\\.([a-z])=\"/\"", ".$1=\"" + location + "\"");
			content = content.replace("base:\"/\"", "base:\"" + location + "\"");
		} else if (resource.getName().equals("manifest.json")) {
			content = content.replace("\"src\": \"/", "\"src\": \"" + location);
		}
		return StringUtils.stringToBytes(content);
	}

	/**
	 * Always ends with "/". With a configured base URL whose path is "/ts/", the result is
	 * "/ts/documentation/". Without one, it is derived from the server's URL prefix.
	 */
	private String getLocationPrefix() throws StorageException, MalformedURLException {
		if (BaseUrlOption.getBaseUrl(getGlobalStorageSystem()) != null) {
			return new URL(BaseUrlOption.getBaseUrl(getGlobalStorageSystem())).getPath() + "documentation/";
		} else {
			return HttpRequestUtils.getRedirectLocation(DOCUMENTATION_DIRECTORY,
							serviceInfo.getServerConfiguration().getUrlPrefix()) + "/";
		}
	}

	/** Determines whether the resource needs to be patched. */
	private static boolean needsToBePatched(Resource resource) {
		return resource.hasExtension("html", "css", "js") || resource.getName().equals("manifest.json");
	}

}
