package org.solmerio.lib.commons.xml;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Base class for readers of XML files whose elements and attributes are described by enumerations. Element names are
 * the lowercase names of the element constants; attribute names are given by a resolver. The accessors refer to the
 * current element, which is the root element after {@link #parseFile()} and the processed child during
 * {@link #processChildElements(IXMLElementProcessor)}.
 *
 * @param <E>
 *            the enumeration of the elements
 * @param <A>
 *            the enumeration of the attributes
 * @param <X>
 *            the exception thrown by element processors
 */
public abstract class XMLReader<E extends Enum<E>, A extends Enum<A>, X extends Exception> {

	/** The file to read. */
	private final File file;

	/** Resolves attributes to their names. */
	private final LowercaseResolver<A> attributeResolver;

	/** The schema the file is validated against, or <code>null</code> for no validation. */
	private URL schemaUrl;

	/** The current element. */
	private Element currentElement;

	/** Constructor. */
	protected XMLReader(File file, LowercaseResolver<A> attributeResolver) {
		this.file = file;
		this.attributeResolver = attributeResolver;
	}

	/** Sets the XML schema (XSD) that the file is validated against when parsed. */
	protected void setSchema(URL schemaUrl) {
		this.schemaUrl = schemaUrl;
	}

	/** Parses (and validates, if a schema is set) the file and makes its root element the current element. */
	protected void parseFile() throws SAXException, IOException {
		if (schemaUrl != null) {
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl).newValidator()
					.validate(new StreamSource(file));
		}
		currentElement = XMLUtils.parse(file).getDocumentElement();
	}

	/** Returns the value of the given attribute of the current element, or <code>null</code> if it is not set. */
	protected String getStringAttribute(A attribute) {
		String name = attributeResolver.resolveToName(attribute);
		if (!currentElement.hasAttribute(name)) {
			return null;
		}
		return currentElement.getAttribute(name);
	}

	/**
	 * Returns the constant of the given enumeration whose name equals the value of the given attribute (ignoring case),
	 * or the default value if the attribute is not set or matches no constant.
	 */
	protected <T extends Enum<T>> T getEnumAttributeIgnoreCase(A attribute, Class<T> enumClass, T defaultValue) {
		String value = getStringAttribute(attribute);
		if (value != null) {
			for (T constant : enumClass.getEnumConstants()) {
				if (constant.name().equalsIgnoreCase(value.trim())) {
					return constant;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the text content of the first child element of the given type of the current element, or
	 * <code>null</code> if there is none.
	 */
	protected String getChildText(E childElement) {
		Element child = XMLUtils.getNamedChild(currentElement, getName(childElement));
		if (child == null) {
			return null;
		}
		return child.getTextContent();
	}

	/**
	 * Calls the processor for each child element of the current element that has the processor's target type. During
	 * the call, the child is the current element.
	 */
	protected void processChildElements(IXMLElementProcessor<E, X> processor) throws X {
		Element parent = currentElement;
		String name = getName(processor.getTargetElement());
		try {
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element element && name.equals(XMLUtils.getName(element))) {
					currentElement = element;
					processor.process();
				}
			}
		} finally {
			currentElement = parent;
		}
	}

	private static String getName(Enum<?> element) {
		return element.name().toLowerCase(Locale.ROOT);
	}
}
