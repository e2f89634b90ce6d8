package org.solmerio.engine.service.api.writer;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.MessageBodyWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.service.api.versioning.VersionedMediaTypeUtils;

/**
 * Base class for providers that read and write entities of one media sub-type
 * (e.g. "xml", including vendor types such as "vnd.x+xml") as strings.
 *
 * @param <T>
 *            the type of the entities
 */
public abstract class WriterBase<T> implements MessageBodyReader<T>, MessageBodyWriter<T> {

	/** The media sub-type handled. */
	private final String mediaSubType;

	/** Constructor. */
	protected WriterBase(String mediaSubType) {
		this.mediaSubType = mediaSubType;
	}

	/** Serializes the object to a string. */
	protected abstract String serializeToString(T object);

	/** Deserializes an object of the given class from the string. */
	protected abstract T deserializeFromString(Class<T> clazz, String string)
			throws IOException, WebApplicationException;

	/** {@inheritDoc} */
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isHandled(mediaType);
	}

	/** {@inheritDoc} */
	@Override
	public T readFrom(Class<T> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException, WebApplicationException {
		return deserializeFromString(type, new String(entityStream.readAllBytes(), getCharset(mediaType)));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isHandled(mediaType);
	}

	/** {@inheritDoc} */
	@Override
	public void writeTo(T object, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
			throws IOException, WebApplicationException {
		entityStream.write(serializeToString(object).getBytes(getCharset(mediaType)));
	}

	/** Returns whether the media type has the handled sub-type. */
	private boolean isHandled(MediaType mediaType) {
		return mediaType != null && VersionedMediaTypeUtils.isApplicableForSubtype(mediaType, mediaSubType);
	}

	/** Returns the charset given in the media type, UTF-8 by default. */
	private static Charset getCharset(MediaType mediaType) {
		String charset = mediaType == null ? null : mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
		if (charset == null) {
			return StandardCharsets.UTF_8;
		}
		return Charset.forName(charset);
	}
}
