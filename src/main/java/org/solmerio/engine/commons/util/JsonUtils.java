package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.UncheckedIOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * JSON serialization with one shared, pre-configured Jackson {@link ObjectMapper}.
 */
public class JsonUtils {

	/**
	 * The shared mapper. Unknown properties are ignored, so payloads of other systems may carry
	 * more than the classes declare, and so are read-only collection properties (getters are no
	 * setters). {@link java.util.Optional} values are written as their content or null.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().registerModule(new Jdk8Module())
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.disable(MapperFeature.USE_GETTERS_AS_SETTERS)
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

	/** Returns the shared mapper. It must not be reconfigured. */
	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}

	/** Returns the type of a list of the given element type. */
	public static JavaType getJavaListType(Class<?> elementType) {
		return OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, elementType);
	}

	/**
	 * Serializes the object to JSON. Objects that cannot be serialized are programming errors and
	 * throw an unchecked exception.
	 */
	public static String serializeToJSON(Object object) {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException("Could not serialize " + object.getClass().getName() + " to JSON", e);
		}
	}

	/** Serializes the object to indented JSON. */
	public static String serializeToJSONPrettyPrinted(Object object) {
		try {
			return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException("Could not serialize " + object.getClass().getName() + " to JSON", e);
		}
	}

	/** Reads JSON into the given type. */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readValue(json, type);
		} catch (JsonProcessingException | IllegalArgumentException e) {
			throw new JsonSerializationException("Could not read JSON as " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Reads JSON into a tree. */
	public static JsonNode deserializeFromJson(String json) throws JsonSerializationException {
		try {
			return OBJECT_MAPPER.readTree(json);
		} catch (JsonProcessingException | IllegalArgumentException e) {
			throw new JsonSerializationException("Could not read JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads JSON into the given type and checks with {@link NullableFieldValidator} that no
	 * required field is missing.
	 */
	public static <T> T deserializeFromJsonWithNullCheck(String json, Class<T> type) throws SolmeRioException {
		T result = deserializeFromJson(json, type);
		NullableFieldValidator.ensureAllFieldsNonNull(result);
		return result;
	}

	/** Returns whether the string is valid JSON. */
	public static boolean isValidJson(String json) {
		try {
			deserializeFromJson(json);
			return true;
		} catch (JsonSerializationException e) {
			return false;
		}
	}

	/** Re-formats the JSON string with indentation. */
	public static String prettyPrintJSON(String json) throws JsonSerializationException {
		return serializeToJSONPrettyPrinted(deserializeFromJson(json));
	}
}
