package org.solmerio.lib.commons.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Utility methods for XML documents (DOM). Parsing is namespace aware and does not load external DTDs. */
public class XMLUtils {

	/** Parses the given file. */
	public static Document parse(File file) throws SAXException, IOException {
		return createBuilder().parse(file);
	}

	/** Parses the given input. */
	public static Document parse(InputSource input) throws SAXException, IOException {
		return createBuilder().parse(input);
	}

	private static DocumentBuilder createBuilder() throws SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/** Returns the given node (e.g. a document) as indented XML string. */
	public static String print(Node node) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	/** Returns the first child element of the given element with the given name, or <code>null</code>. */
	public static Element getNamedChild(Element element, String name) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element childElement && name.equals(getName(childElement))) {
				return childElement;
			}
		}
		return null;
	}

	/** Returns the elements among the given nodes. */
	public static List<Element> elementNodes(NodeList nodes) {
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element element) {
				elements.add(element);
			}
		}
		return elements;
	}

	/** Returns the local name of the element (its name without namespace prefix). */
	static String getName(Element element) {
		if (element.getLocalName() != null) {
			return element.getLocalName();
		}
		return element.getTagName();
	}
}
