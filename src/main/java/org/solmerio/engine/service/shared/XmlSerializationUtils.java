package org.solmerio.engine.service.shared;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * Serializes objects to and from XML. The objects are mapped with the same
 * (Jackson) annotations as for JSON.
 */
public class XmlSerializationUtils {

	/** The mapper; thread safe once configured. */
	private static final XmlMapper XML_MAPPER = new XmlMapper();

	/** Serializes the object to XML. */
	public static String serializeToXML(Object object) {
		try {
			return XML_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException("Could not serialize " + object.getClass().getName() + " to XML", e);
		}
	}

	/** Deserializes an object of the given class from XML. */
	public static <T> T deserializeFromXML(String xml, Class<T> clazz) throws IOException {
		return XML_MAPPER.readValue(xml, clazz);
	}
}
