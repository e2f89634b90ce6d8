package org.solmerio.engine.service.api.util;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

/** Utility methods for building responses. */
public class ResponseUtils {

	/**
	 * Returns a response that makes the browser download the given entity as a
	 * file with the given name.
	 */
	public static Response getFileDownloadResponse(Object entity, MediaType mediaType, String fileName) {
		String asciiName = fileName.replaceAll("[^\\x20-\\x7E]|[\"\\\\]", "_");
		String encodedName = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
		return Response.ok(entity, mediaType).header(HttpHeaders.CONTENT_DISPOSITION,
				"attachment; filename=\"" + asciiName + "\"; filename*=UTF-8''" + encodedName).build();
	}

	/**
	 * Returns a response for a static asset. The media type is derived from the
	 * file name.
	 */
	public static Response getResponseForAsset(String fileName, byte[] content) {
		String type = URLConnection.guessContentTypeFromName(fileName);
		if (type == null) {
			type = MediaType.APPLICATION_OCTET_STREAM;
		}
		return Response.ok(content, type).build();
	}

	/**
	 * Returns the first of the possible media types that is compatible with the
	 * acceptable media types, which are checked in the order of preference.
	 */
	public static Optional<MediaType> getBestMatchingType(List<MediaType> acceptableMediaTypes,
			List<MediaType> possibleMediaTypes) {
		for (MediaType acceptable : acceptableMediaTypes) {
			for (MediaType possible : possibleMediaTypes) {
				if (acceptable.isCompatible(possible)) {
					return Optional.of(possible);
				}
			}
		}
		return Optional.empty();
	}
}
