package org.solmerio.engine.service.api.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for {@link MediaType} handling.
 */
public class VersionedMediaTypeUtils {

	/**
	 * Check, if {@link MediaType} can be used for the given sub-type. This includes {@code application/
	 * {sub-type}}, and the specific {@code application/vnd.melnevo.v{version}+{sub-type}}.
	 */
	public static boolean isApplicableForSubtype(MediaType mediaType, String subtype) {
		// Any subtype ending in "+json" counts for "json", not just Melnevo vendor types.
		return mediaType.getSubtype().equals(subtype) || mediaType.getSubtype().endsWith("+" + subtype);
	}

	/**
	 * Converts the given non-versioned media types to versioned media types based on the given version.
	 *
	 * @param version the currently used version.
	 */
	public static List<MediaType> convertToVersionedMediaTypes(List<MediaType> mediaTypes, EMelnevoVersion version) {
		List<MediaType> versionedMediaTypes = new ArrayList<>();

		// The output keeps the input order, with exactly one entry per input type.
		for (MediaType consumedType : mediaTypes) {
			versionedMediaTypes.add(convertToVersionedMediaType(consumedType, version));
		}

		return versionedMediaTypes;
	}

	private static MediaType convertToVersionedMediaType(MediaType mediaType, EMelnevoVersion version) {
		Map<String, String> parameters = new HashMap<>();
		// default quality parameters, overridden by those of the given media type
		parameters.put("q", "1");
		parameters.put("qs", "1");
		parameters.putAll(mediaType.getParameters());

		String subtype = mediaType.getSubtype();
		if (!mediaType.isWildcardSubtype()) {
			subtype = "vnd.melnevo.v" + version + "+" + subtype;
		}
		return new MediaType(mediaType.getType(), subtype, parameters);
	}

	/**
	 * Transform a versioned {@link MediaType} to a non-versioned.
	 */
	public static MediaType convertToNonVersionedMediaType(MediaType mediaType) {
		if (mediaType.getSubtype().startsWith("vnd.melnevo.v")) {
			// "vnd.melnevo.v{version}+json" becomes "json". Any parameters on the versioned type
			// are dropped.
			String subtype = StringUtils.getLastPart(mediaType.getSubtype(), "+");
			return new MediaType(mediaType.getType(), subtype);
		} else {
			return mediaType;
		}
	}
}
