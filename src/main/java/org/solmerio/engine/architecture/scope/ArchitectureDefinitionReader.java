/*
 * Turns architecture XML text into an ArchitectureDefinition. read parses the text into a DOM root
 * and builds the definition from the root's attributes. It then recursively reads the nested
 * component elements into the hierarchy, and finally resolves each policy element against those
 * components by name and registers it with both ends. Missing optional attributes fall back to
 * defaults through attribute, readInt, readLong and readEnum, while malformed values, nameless
 * components, unknown policy ends and XML errors raise SolmeRioException.
 */
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads architecture files. The format is XML:
 *
 * <pre>
 * &lt;architecture file-based="false" finding-creation="violations" scope-include=".*" scope-exclude=""
 *         legacy-code-mapping="false" structure-only="false" user="..." creation-date="0"&gt;
 *   &lt;component name="A" x="0" y="0" width="100" height="50" stereotype="none"&gt;
 *     &lt;code-mapping type="include" regex="com\.a\..*"/&gt;
 *     &lt;code-mapping type="exclude_component" regex="B"/&gt;
 *     &lt;component name="A1" ...&gt;...&lt;/component&gt;
 *   &lt;/component&gt;
 *   &lt;policy source="A" target="B" type="allow" description="..."/&gt;
 * &lt;/architecture&gt;
 * </pre>
 *
 * All attributes but the component names and the policy ends are optional.
 * The name of the architecture is its path.
 */
public class ArchitectureDefinitionReader {

	/** Reads the architecture with the given name (path) from the given text. */
	public static ArchitectureDefinition read(String name, String text) throws SolmeRioException {
		Element root = parse(name, text);
		// The root tag is checked before any attribute is read, so a well-formed document of
		// another kind is rejected instead of being read as an empty architecture.
		if (!"architecture".equals(root.getTagName())) {
			throw new SolmeRioException("Architecture " + name + " has no architecture root element");
		}
		// A missing attribute reads as an empty string under DOM, so the boolean flags become
		// false, scope-include falls back to ".*" and creation-date becomes 0.
		ArchitectureDefinition architecture = new ArchitectureDefinition(name,
				Boolean.parseBoolean(root.getAttribute("file-based")),
				readEnum(root, "finding-creation", EFindingCreationType.class, EFindingCreationType.NONE),
				attribute(root, "scope-include", ".*"), root.getAttribute("scope-exclude"),
				new ArchitectureCreationModificationInfo(root.getAttribute("user"),
						readLong(root, "creation-date")));
		architecture.setLegacyCodeMapping(Boolean.parseBoolean(root.getAttribute("legacy-code-mapping")));
		architecture.setStructureOnly(Boolean.parseBoolean(root.getAttribute("structure-only")));

		// All components are read before any policy, because getComponent looks the policy ends up
		// in this finished tree. A policy element written before its components in the XML
		// therefore still resolves.
		readComponents(root, architecture);
		for (Element policy : children(root, "policy")) {
			ComponentNode source = getComponent(architecture, policy.getAttribute("source"));
			ComponentNode target = getComponent(architecture, policy.getAttribute("target"));
			String description = policy.getAttribute("description");
			// registerWithComponents throws when the source already has a policy to the target, so
			// a repeated policy pair fails the whole read. An empty description is stored as null.
			new DependencyPolicy(source, target, readEnum(policy, "type", EPolicyType.class, EPolicyType.ALLOW),
					StringUtils.isEmpty(description) ? null : description).registerWithComponents();
		}
		return architecture;
	}

	/** Reads the component elements below the given element into the parent node. */
	private static void readComponents(Element element, ComponentNode parent) throws SolmeRioException {
		// children returns only direct children; deeper components are reached through the
		// recursive call at the end of each iteration.
		for (Element componentElement : children(element, "component")) {
			String componentName = componentElement.getAttribute("name");
			if (StringUtils.isEmpty(componentName)) {
				throw new SolmeRioException("Component without name below " + parent.getName());
			}
			ComponentNode component = new ComponentNode(componentName,
					new Point(readInt(componentElement, "x"), readInt(componentElement, "y")),
					new Dimension(readInt(componentElement, "width"), readInt(componentElement, "height")),
					readEnum(componentElement, "stereotype", EStereotype.class, EStereotype.NONE));
			// The component is attached, which sets its parent link, before its mappings and
			// subtree are read, so the hierarchy is built top-down, e.g. A first, then A1 below
			// it.
			parent.addSubComponent(component);
			for (Element mapping : children(componentElement, "code-mapping")) {
				component.addCodeMapping(new CodeMapping(
						readEnum(mapping, "type", ECodeMappingType.class, ECodeMappingType.INCLUDE),
						mapping.getAttribute("regex")));
			}
			readComponents(componentElement, component);
		}
	}

	/** Returns the component of the given name. */
	private static ComponentNode getComponent(ArchitectureDefinition architecture, String componentName)
			throws SolmeRioException {
		ComponentNode component = architecture.getComponentByName(componentName);
		if (component == null) {
			throw new SolmeRioException(
					"Policy refers to unknown component '" + componentName + "' in " + architecture.getName());
		}
		return component;
	}

	/** Parses the XML text. */
	private static Element parse(String name, String text) throws SolmeRioException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing together with disallowing any DOCTYPE keeps the parser from
			// processing entity declarations. A document that contains a DOCTYPE fails here with a
			// SAXException, which becomes a SolmeRioException below.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(text))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// The parser exception is kept as the cause, and its message is added to the
			// architecture name.
			throw new SolmeRioException("Could not read architecture " + name + ": " + e.getMessage(), e);
		}
	}

	/** Returns the child elements with the given tag. */
	private static List<Element> children(Element element, String tag) {
		List<Element> result = new ArrayList<>();
		// The sibling chain is walked instead of using getElementsByTagName, which would return
		// descendants at every depth and list nested components twice.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element child && tag.equals(child.getTagName())) {
				result.add(child);
			}
		}
		return result;
	}

	/** Returns the attribute or the default if missing. */
	private static String attribute(Element element, String attribute, String defaultValue) {
		String value = element.getAttribute(attribute);
		// An empty attribute is treated like a missing one, so x="" reads as 0 through readInt.
		return StringUtils.isEmpty(value) ? defaultValue : value;
	}

	/** Reads an int attribute (0 if missing). */
	private static int readInt(Element element, String attribute) throws SolmeRioException {
		try {
			// For example, width="100" gives 100, while "1.5", "abc" or a value beyond int range
			// throws NumberFormatException, which is wrapped with the attribute name.
			return Integer.parseInt(attribute(element, attribute, "0"));
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Invalid number in attribute " + attribute + ": " + e.getMessage(), e);
		}
	}

	/** Reads a long attribute (0 if missing). */
	private static long readLong(Element element, String attribute) throws SolmeRioException {
		try {
			return Long.parseLong(attribute(element, attribute, "0"));
		} catch (NumberFormatException e) {
			throw new SolmeRioException("Invalid number in attribute " + attribute + ": " + e.getMessage(), e);
		}
	}

	/** Reads an enum attribute, ignoring case. */
	private static <E extends Enum<E>> E readEnum(Element element, String attribute, Class<E> type, E defaultValue)
			throws SolmeRioException {
		String value = element.getAttribute(attribute);
		// A missing attribute gives the caller's default, e.g. EPolicyType.ALLOW for a policy
		// without a type.
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}
		E result = EnumUtils.valueOfIgnoreCase(type, value);
		// A value that matches no constant gives null and is rejected rather than replaced by the
		// default, so a misspelled type="alow" fails the read.
		if (result == null) {
			throw new SolmeRioException("Invalid value '" + value + "' of attribute " + attribute);
		}
		return result;
	}
}
