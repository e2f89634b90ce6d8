package com.melnevo.index.testgap.treemap;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Writes method-based tree maps and their attributes as JSON by hand, entry by entry. */
public final class MethodBasedTreeMapSerializationUtils {

	/** The mapper of the values. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Appends {@code "name":value,} to the builder, the value as JSON. */
	public static void append(StringBuilder builder, String name, Object value) {
		try {
			builder.append(MAPPER.writeValueAsString(name)).append(':').append(MAPPER.writeValueAsString(value))
					.append(',');
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Cannot serialize " + name, e);
		}
	}

	/** Instances are never created; all members are static. */
	private MethodBasedTreeMapSerializationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
