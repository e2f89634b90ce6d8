package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Deserializes the body of a response.
 *
 * @param <T>
 *            the type of the result
 */
public interface IDeserializationFormat<T> {

	/** Deserializes the body. */
	T deserialize(String body) throws IOException;

	/** Returns the format of JSON for objects of the given class. */
	static <T> IDeserializationFormat<T> fromJson(Class<T> clazz) {
		ObjectMapper mapper = new ObjectMapper();
		return body -> mapper.readValue(body, clazz);
	}

	/** Returns the format of a JSON list of objects of the given class. */
	static <T> IDeserializationFormat<List<T>> fromJsonList(Class<T> elementClass) {
		ObjectMapper mapper = new ObjectMapper();
		return body -> mapper.readValue(body,
				mapper.getTypeFactory().constructCollectionType(List.class, elementClass));
	}
}
