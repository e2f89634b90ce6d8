package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.lib.simulink.builder.file.ZipFileContentProvider;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the XML parts of SLX archives into {@link MDLSection}s: each element becomes a section named by its tag, its
 * attributes and its &lt;P Name="..."&gt; children become parameters. An element that only refers to another part
 * (e.g. &lt;System Ref="system_12"/&gt;) is replaced by the root element of the part "&lt;ref&gt;.xml". The text
 * of an element without child elements is kept as parameter "#text".
 */
/* package */ class XmlSectionReader {

	/** The archive. */
	private final ZipFileContentProvider archive;

	/** Constructor. */
	/* package */ XmlSectionReader(ZipFileContentProvider archive) {
		this.archive = archive;
	}

	/** Reads the part with the given name, if it exists. */
	/* package */ Optional<MDLSection> read(String partName) throws SimulinkModelBuildingException {
		Optional<byte[]> content = archive.getNamedBinaryContent(partName);
		if (content.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(convert(parse(content.get(), partName)));
	}

	/** Parses the XML of a part. */
	private static Element parse(byte[] content, String partName) throws SimulinkModelBuildingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new ByteArrayInputStream(content)).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SimulinkModelBuildingException("Invalid XML in " + partName + ": " + e.getMessage(), e);
		}
	}

	/** Converts the element and its children. */
	private MDLSection convert(Element element) throws SimulinkModelBuildingException {
		String ref = element.getAttribute("Ref");
		if (!ref.isEmpty() && !hasChildElements(element)) {
			Optional<String> partName = findPart(ref);
			if (partName.isPresent()) {
				Element referenced = parse(archive.getNamedBinaryContent(partName.get()).get(), partName.get());
				return convert(referenced);
			}
		}
		MDLSection section = new MDLSection(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			section.setParameter(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		if (!hasChildElements(element) && !element.getTextContent().isBlank()) {
			// The text of a leaf element, e.g. the value of a data dictionary entry.
			section.setParameter("#text", element.getTextContent());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element child)) {
				continue;
			}
			if ("P".equals(child.getTagName()) && child.hasAttribute("Name")) {
				section.setParameter(child.getAttribute("Name"), child.getTextContent());
			} else {
				section.addSubSection(convert(child));
			}
		}
		return section;
	}

	/** Returns whether the element has child elements. */
	private static boolean hasChildElements(Element element) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	/** Returns the name of the part "&lt;ref&gt;.xml" in any folder of the archive. */
	private Optional<String> findPart(String ref) {
		String suffix = "/" + ref + ".xml";
		return archive.getNames().stream().filter(name -> name.endsWith(suffix) || name.equals(ref + ".xml"))
				.findFirst();
	}
}
