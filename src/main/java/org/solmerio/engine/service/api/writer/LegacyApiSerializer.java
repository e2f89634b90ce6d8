/*
 * Writes the response of a resource method that LegacyApiUtils flags as legacy as XML, but only
 * when the negotiated media type counts as neither XML nor JSON. isWriteable combines that media
 * type test with the matched resource method from the injected ResourceInfo. writeTo then forces
 * the Content-Type to application/xml and hands the body to one XmlSerializer, which this writer
 * keeps for every response it writes.
 */
package org.solmerio.engine.service.api.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyWriter;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.VersionedMediaTypeUtils;

/**
 * Serializer to write responses of legacy APIs as XML, unless another media type was explicitly specified.
 */
@Provider
@Priority(3999)
@Produces("*/*")
public class LegacyApiSerializer implements MessageBodyWriter<Object> {

    /**
     * Injected by JAX-RS; gives the resource method that matched the current request.
     */
    @Context
    private ResourceInfo resourceInfo;

    private final XmlSerializer xmlSerializer = new XmlSerializer();

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // The cheap media type test runs first, so the legacy lookup happens only for unknown
        // types.
        return isUnknownMediaType(mediaType) && LegacyApiUtils.isLegacyApi(resourceInfo.getResourceMethod());
    }

    private static boolean isUnknownMediaType(MediaType mediaType) {
        return !VersionedMediaTypeUtils.isApplicableForSubtype(mediaType, "xml") &&
                !VersionedMediaTypeUtils.isApplicableForSubtype(mediaType, "json");
    }

    @Override
    public void writeTo(Object object, Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
            OutputStream entityStream) throws IOException, WebApplicationException {
        // Overwrites the negotiated Content-Type so the header matches the XML body written next.
        httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_XML);
        // Passes the XML media type instead of the negotiated one so the delegate writes XML.
        xmlSerializer.writeTo(object, type, genericType, annotations, MediaType.APPLICATION_XML_TYPE, httpHeaders, entityStream);
    }

}
