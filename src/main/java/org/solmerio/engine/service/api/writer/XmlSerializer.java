package org.solmerio.engine.service.api.writer;

import java.io.IOException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.service.shared.XmlSerializationUtils;

/** {@link WriterBase} to and from XML. */
@Provider
@Produces({ "application/*", "text/xml" })
@Consumes({ "application/*", "text/xml" })
public class XmlSerializer extends WriterBase<Object> {
	/** Media sub-type. */
	public static final String MEDIA_SUB_TYPE = "xml";

	/** Constructor */
	public XmlSerializer() {
		super(MEDIA_SUB_TYPE);
	}

	@Override
	protected String serializeToString(Object object) {
		return XmlSerializationUtils.serializeToXML(object);
	}

	@Override
	protected Object deserializeFromString(Class<Object> clazz, String string)
			throws IOException, WebApplicationException {
		// The XML string is passed first and the target class second, the reverse of this method's
		// own parameter order.
		return XmlSerializationUtils.deserializeFromXML(string, clazz);
	}
}
