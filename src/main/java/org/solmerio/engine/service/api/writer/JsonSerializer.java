/*
 * Reads JSON request bodies through Jackson and rejects bodies that fail to parse or have null
 * fields. The constructor installs the mapper from JsonUtils. readFrom lets the parent provider
 * parse the body. A null result is returned only when the parameter's RequestBody annotation marks
 * the body optional; otherwise the object goes to the null-field validator. Parse and validation
 * failures become BadRequestException, so the client gets a 400 response.
 */
package org.solmerio.engine.service.api.writer;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.jakarta.rs.json.JacksonJsonProvider;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.NullableFieldValidator;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * JSON serialization.
 */
@Provider
public class JsonSerializer extends JacksonJsonProvider {

	/** This is used automatically as long as the Context annotation is set. */
	@Context
	protected jakarta.inject.Provider<ResourceInfo> resourceInfoProvider;

	/** The media sub-type string for JSON media type. */
	public static final String MEDIA_SUB_TYPE = "json";

	/** Constructor */
	public JsonSerializer() {
		super();
		// Reads use the mapper from JsonUtils instead of the provider's default one.
		setMapper(JsonUtils.getObjectMapper());
	}

	/** {@inheritDoc} */
	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		try {
			Object object = super.readFrom(type, genericType, annotations, mediaType, httpHeaders, entityStream);
			// A null body with @RequestBody(required = false) is accepted as null; without the
			// annotation the null goes on to the validator.
			if (object == null && !isBodyRequired(annotations)) {
				return null;
			}
			NullableFieldValidator.ensureAllFieldsNonNull(object);
			return object;
		} catch (MismatchedInputException | JsonParseException e) {
			// Only these two parse errors are mapped; any other IOException propagates unchanged.
			throw new BadRequestException("Cannot parse JSON because of mismatched input data", e);
		} catch (SolmeRioException e) {
			// The SolmeRioException message is kept as the bad-request message.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	private static boolean isBodyRequired(Annotation[] annotations) {
		// Only the first RequestBody annotation is used; if there is none, the body counts as
		// required.
		Optional<Annotation> requestBodyAnnotation = Stream.of(annotations).filter(
				annotation -> annotation.annotationType() == RequestBody.class).findFirst();
		if (requestBodyAnnotation.isEmpty()) {
			// No RequestBody annotation, so an input object is always required
			return true;
		}
		RequestBody requestBody = (RequestBody) requestBodyAnnotation.get();
		return requestBody.required();
	}
}
