package org.solmerio.engine.service.api.util;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.Providers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Reads the form fields of a request with an URL encoded or a multipart form
 * body. The body is read on the first access only, and is afterwards still
 * available to the resource method.
 */
public class JaxRsFormDataProvider implements IMultiPartFormDataProvider {

	/** No annotations for the message body readers. */
	private static final Annotation[] NO_ANNOTATIONS = new Annotation[0];

	/** The request. */
	private final ContainerRequestContext requestContext;

	/** The providers used to parse the body. */
	private final Providers providers;

	/** The form fields, read on first access. */
	private MultivaluedMap<String, String> formParameters;

	/** Constructor. */
	public JaxRsFormDataProvider(ContainerRequestContext requestContext, Providers providers) {
		this.requestContext = requestContext;
		this.providers = providers;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getParameter(String name) {
		return Optional.ofNullable(getFormParameters().getFirst(name));
	}

	/**
	 * Returns all form fields with their values. Multipart fields that are files
	 * are left out.
	 */
	public MultivaluedMap<String, String> getFormParameters() {
		if (formParameters == null) {
			try {
				formParameters = readFormParameters();
			} catch (IOException e) {
				throw new BadRequestException("Could not read form data: " + e.getMessage(), e);
			}
		}
		return formParameters;
	}

	/** Reads the form fields from the request body. */
	private MultivaluedMap<String, String> readFormParameters() throws IOException {
		MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
		MediaType mediaType = requestContext.getMediaType();
		if (mediaType == null || !requestContext.hasEntity()) {
			return result;
		}
		boolean isUrlEncoded = MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(mediaType);
		boolean isMultipart = MediaType.MULTIPART_FORM_DATA_TYPE.isCompatible(mediaType);
		if (!isUrlEncoded && !isMultipart) {
			return result;
		}

		// The body is buffered and put back, so the resource method can read it again.
		byte[] body = requestContext.getEntityStream().readAllBytes();
		requestContext.setEntityStream(new ByteArrayInputStream(body));

		if (isUrlEncoded) {
			MessageBodyReader<Form> reader = providers.getMessageBodyReader(Form.class, Form.class, NO_ANNOTATIONS,
					mediaType);
			Form form = reader.readFrom(Form.class, Form.class, NO_ANNOTATIONS, mediaType, requestContext.getHeaders(),
					new ByteArrayInputStream(body));
			result.putAll(form.asMap());
			return result;
		}

		MessageBodyReader<FormDataMultiPart> reader = providers.getMessageBodyReader(FormDataMultiPart.class,
				FormDataMultiPart.class, NO_ANNOTATIONS, mediaType);
		FormDataMultiPart multiPart = reader.readFrom(FormDataMultiPart.class, FormDataMultiPart.class, NO_ANNOTATIONS,
				mediaType, requestContext.getHeaders(), new ByteArrayInputStream(body));
		try {
			for (Map.Entry<String, List<FormDataBodyPart>> field : multiPart.getFields().entrySet()) {
				for (FormDataBodyPart part : field.getValue()) {
					if (part.isSimple()) {
						result.add(field.getKey(), part.getValue());
					}
				}
			}
		} finally {
			multiPart.cleanup();
		}
		return result;
	}
}
