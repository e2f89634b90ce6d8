package org.solmerio.engine.service.handler;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.lang3.StringEscapeUtils;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;

/** Utility methods for reading HTTP requests and building simple responses. */
public class HttpRequestUtils {

	/** Request attribute under which Jetty expects the multipart configuration. */
	private static final String MULTIPART_CONFIG_ATTRIBUTE = "org.eclipse.jetty.multipartConfig";

	/**
	 * The largest content (in bytes) that may be read into memory as a string.
	 */
	public static final long MAX_IN_MEMORY_CONTENT_SIZE = Integer.MAX_VALUE / 2;

	/**
	 * Returns whether the request path (query and fragment ignored) addresses an
	 * HTML page.
	 */
	public static boolean isHtmlRequest(String path) {
		if (path == null) {
			return false;
		}
		String plainPath = path.split("[?#]", 2)[0];
		return plainPath.endsWith(".html");
	}

	/**
	 * Returns the location to redirect to for the given location relative to
	 * the URL prefix of the server, e.g. "/ts/documentation" for "documentation"
	 * and prefix "ts". Absolute URLs are returned unchanged.
	 */
	public static String getRedirectLocation(String location, String urlPrefix) {
		if (URI.create(location.replace(" ", "%20")).isAbsolute()) {
			return location;
		}
		String prefix = urlPrefix == null ? "" : urlPrefix;
		while (prefix.startsWith("/")) {
			prefix = prefix.substring(1);
		}
		if (!prefix.isEmpty() && !prefix.endsWith("/")) {
			prefix += "/";
		}
		String relativeLocation = location;
		while (relativeLocation.startsWith("/")) {
			relativeLocation = relativeLocation.substring(1);
		}
		return "/" + prefix + relativeLocation;
	}

	/**
	 * Ensures that content of the given size can be read into memory.
	 * 
	 * @throws ClientErrorException
	 *             with status 413 if the content is too large.
	 */
	public static void ensureWithinSizeLimits(long size, String name) {
		if (size > MAX_IN_MEMORY_CONTENT_SIZE) {
			throw new ClientErrorException("Content '" + name + "' is too large (" + size + " bytes, at most "
					+ MAX_IN_MEMORY_CONTENT_SIZE + " allowed)", Status.REQUEST_ENTITY_TOO_LARGE);
		}
	}

	/**
	 * Returns the query parameters of the request as URL encoded string, e.g.
	 * "a=1&amp;b=2".
	 */
	public static String createParameterString(ContainerRequestContext requestContext) {
		StringJoiner joiner = new StringJoiner("&");
		MultivaluedMap<String, String> parameters = requestContext.getUriInfo().getQueryParameters();
		for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
			for (String value : entry.getValue()) {
				joiner.add(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
		}
		return joiner.toString();
	}

	/** Returns the HTML page shown for a 404 on an HTML path. */
	public static String getHttp404ErrorPageHtml(ContainerRequestContext requestContext) {
		String path = StringEscapeUtils.escapeHtml4(requestContext.getUriInfo().getPath());
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>404 Not Found</title></head><body>"
				+ "<h1>404 Not Found</h1><p>The page <code>" + path + "</code> does not exist.</p></body></html>\n";
	}

	/** Returns the plain text body describing the given exception. */
	public static String getHttpExceptionPage(ContainerRequestContext requestContext, Status status, Throwable e) {
		StringWriter writer = new StringWriter();
		writer.append(status.getStatusCode() + " " + status.getReasonPhrase() + " for "
				+ requestContext.getMethod() + " " + requestContext.getUriInfo().getPath() + "\n");
		if (e.getMessage() != null) {
			writer.append(e.getMessage()).append("\n");
		}
		writer.append("\n");
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Reads all parts of a multipart request. The content of the parts is only
	 * read on request.
	 */
	public static PairList<String, LazyMultiPartContent> getMultipartData(HttpServletRequest request)
			throws IOException, ServiceException {
		if (request.getAttribute(MULTIPART_CONFIG_ATTRIBUTE) == null) {
			request.setAttribute(MULTIPART_CONFIG_ATTRIBUTE,
					new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		}
		PairList<String, LazyMultiPartContent> result = new PairList<>();
		try {
			for (Part part : request.getParts()) {
				result.add(part.getName(), new LazyMultiPartContent(part));
			}
		} catch (ServletException e) {
			throw new InternalServiceException("Could not read multipart data: " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns the MIME types named in the given accept header in their order.
	 * Unknown types are left out.
	 */
	public static List<EMimeType> parseAcceptHeader(String acceptHeader) {
		List<EMimeType> types = new ArrayList<>();
		if (acceptHeader == null) {
			return types;
		}
		for (String entry : acceptHeader.split(",")) {
			EMimeType type = EMimeType.fromType(entry);
			if (type != null && !types.contains(type)) {
				types.add(type);
			}
		}
		return types;
	}

	/**
	 * Reads the body of the request as UTF-8 string; returns <code>null</code> if
	 * the request has no body.
	 */
	public static String readContent(javax.ws.rs.container.ContainerRequestContext requestContext)
			throws IOException {
		if (!requestContext.hasEntity()) {
			return null;
		}
		try (InputStream input = requestContext.getEntityStream()) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Returns the entity tags the browser sent in the If-None-Match header,
	 * without quotes and weakness prefix.
	 */
	public static Set<String> determineBrowserEtags(javax.ws.rs.container.ContainerRequestContext requestContext) {
		Set<String> etags = new HashSet<>();
		String header = requestContext.getHeaderString("If-None-Match");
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
			if (!etag.isEmpty()) {
				etags.add(etag);
			}
		}
		return etags;
	}
}
