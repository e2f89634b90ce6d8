/*
 * Converts architectures between the editor's JSON model, ArchitectureDefinition and XML, all
 * through static methods with no shared state. On the way in, writeArchitectureDefinition builds
 * the component tree recursively through addSubComponents and only then registers policies,
 * because getComponent resolves policy endpoints by name and fails for unknown ones. On the way
 * out, architectureDefinitionToXML writes the root attributes, then the component elements through
 * appendComponents, then one policy element per outgoing policy of each component. Every attribute
 * value passes through escape.
 */
package com.melnevo.index.architecture;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Converts between the architectures of the architecture editor ({@link ArchitectureInfo}), the
 * {@link ArchitectureDefinition} and the XML format read by {@link ArchitectureDefinitionReader}.
 */
public class ArchitectureEditorUtils {

	/** Reads the editor's JSON data into an architecture definition. */
	public static ArchitectureDefinition deserializeArchitectureDefinition(String architectureData)
			throws SolmeRioException {
		// The parsed editor model goes straight to writeArchitectureDefinition, which rejects a
		// missing model or root.
		return writeArchitectureDefinition(JsonUtils.deserializeFromJson(architectureData, ArchitectureInfo.class));
	}

	/**
	 * Builds the architecture definition of the given editor data. The root component's name is the name of the
	 * architecture.
	 */
	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo architectureInfo)
			throws SolmeRioException {
		// The root is required because its name becomes the architecture's name and its sub
		// components seed the component tree.
		if (architectureInfo == null || architectureInfo.getRoot() == null) {
			throw new SolmeRioException("No architecture given");
		}
		ArchitectureCreationModificationInfo creationModificationInfo = architectureInfo
				.getCreationModificationInfo();
		// With no creation info, an empty user and 0 are used, so definitions built here always
		// carry creation info and their XML always has user and creation-date attributes.
		if (creationModificationInfo == null) {
			creationModificationInfo = new ArchitectureCreationModificationInfo("", 0);
		}
		// A null or empty include pattern becomes ".*", and a null or empty exclude pattern
		// becomes "".
		ArchitectureDefinition architecture = new ArchitectureDefinition(architectureInfo.getRoot().name,
				architectureInfo.fileBased, architectureInfo.getFindingCreation(),
				orDefault(architectureInfo.getScopeIncludePattern(), ".*"),
				orDefault(architectureInfo.getScopeExcludePattern(), ""), creationModificationInfo);
		architecture.setLegacyCodeMapping(architectureInfo.legacyCodeMapping);
		architecture.setStructureOnly(architectureInfo.structureOnly);
		// Components must exist before the policy loop, since each policy endpoint is looked up by
		// name among them.
		addSubComponents(architectureInfo.getRoot(), architecture);
		for (DependencyPolicyInfo policy : architectureInfo.getPolicies()) {
			ComponentNode source = getComponent(architecture, policy.getFrom());
			ComponentNode target = getComponent(architecture, policy.getTo());
			// A policy without a type counts as ALLOW; its description is null, so the XML writer
			// omits the description attribute for policies built here.
			EPolicyType type = policy.getPolicyType() == null ? EPolicyType.ALLOW : policy.getPolicyType();
			new DependencyPolicy(source, target, type, null).registerWithComponents();
		}
		return architecture;
	}

	/** Adds the sub components of the given component info below the given node. */
	private static void addSubComponents(ArchitectureComponentInfo componentInfo, ComponentNode parent)
			throws SolmeRioException {
		// Depth-first: each sub component is attached to its parent before its own children are
		// added below it.
		for (ArchitectureComponentInfo subComponentInfo : componentInfo.getSubComponents()) {
			// Names are mandatory because policies refer to components by name; the message names
			// the parent so the faulty entry can be found.
			if (subComponentInfo.name == null || subComponentInfo.name.isEmpty()) {
				throw new SolmeRioException("Component without name below " + parent.getName());
			}
			// Missing values default to the origin, a zero size and NONE. Position and dimension
			// are copied, so the node does not share mutable AWT objects with the editor model.
			Point position = subComponentInfo.position == null ? new Point() : subComponentInfo.position;
			Dimension dimension = subComponentInfo.dimension == null ? new Dimension() : subComponentInfo.dimension;
			EStereotype stereotype = subComponentInfo.stereotype == null ? EStereotype.NONE
					: subComponentInfo.stereotype;
			ComponentNode component = new ComponentNode(subComponentInfo.name, new Point(position),
					new Dimension(dimension), stereotype);
			parent.addSubComponent(component);
			// Each mapping is a [type, pattern] pair, and the type is matched ignoring case, so
			// the lower-case names written to XML read back.
			for (String[] codeMapping : subComponentInfo.getCodeMappings()) {
				ECodeMappingType type = EnumUtils.valueOfIgnoreCase(ECodeMappingType.class, codeMapping[0]);
				// An unknown mapping type aborts the whole conversion rather than dropping the
				// mapping.
				if (type == null) {
					throw new SolmeRioException("Invalid code mapping type '" + codeMapping[0] + "' in component "
							+ subComponentInfo.name);
				}
				component.addCodeMapping(new CodeMapping(type, codeMapping[1]));
			}
			addSubComponents(subComponentInfo, component);
		}
	}

	/** Returns the component of the given name. */
	private static ComponentNode getComponent(ArchitectureDefinition architecture, String name)
			throws SolmeRioException {
		ComponentNode component = architecture.getComponentByName(name);
		if (component == null) {
			throw new SolmeRioException("Policy refers to unknown component '" + name + "'");
		}
		return component;
	}

	/** Returns the value or the default if it is null or empty. */
	private static String orDefault(String value, String defaultValue) {
		// Null and empty both count as missing: orDefault("", ".*") gives ".*", while
		// orDefault("a.*", ".*") gives "a.*".
		return value == null || value.isEmpty() ? defaultValue : value;
	}

	/**
	 * Writes the architecture in the XML format read by {@link ArchitectureDefinitionReader}. The id of the project
	 * the architecture belongs to is kept in a comment.
	 */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, PublicProjectId projectId) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// "--" may not appear inside an XML comment, so each such pair is split; for example
		// "a--b" becomes "a- -b".
		if (projectId != null) {
			xml.append("<!-- project: ").append(projectId.toString().replace("--", "- -")).append(" -->\n");
		}
		xml.append("<architecture");
		appendAttribute(xml, "file-based", architecture.isFileBased());
		appendAttribute(xml, "finding-creation", architecture.getFindingCreationType().name().toLowerCase());
		appendAttribute(xml, "scope-include", architecture.getScopeIncludePattern());
		appendAttribute(xml, "scope-exclude", architecture.getScopeExcludePattern());
		appendAttribute(xml, "legacy-code-mapping", architecture.isLegacyCodeMapping());
		appendAttribute(xml, "structure-only", architecture.isStructureOnly());
		ArchitectureCreationModificationInfo creationInfo = architecture.getCreationAndModificationInfo();
		if (creationInfo != null) {
			appendAttribute(xml, "user", creationInfo.getUser());
			appendAttribute(xml, "creation-date", creationInfo.getCreationDate());
		}
		xml.append(">\n");
		appendComponents(xml, architecture, "\t");
		// Policies are gathered from every component after the components are written, so policy
		// elements follow the component tree as direct children of architecture.
		List<DependencyPolicy> policies = new ArrayList<>();
		for (ComponentNode component : architecture.getAllComponents()) {
			policies.addAll(component.getOutgoingPolicies());
		}
		for (DependencyPolicy policy : policies) {
			xml.append("\t<policy");
			appendAttribute(xml, "source", policy.getSource().getName());
			appendAttribute(xml, "target", policy.getTarget().getName());
			appendAttribute(xml, "type", policy.getType().name().toLowerCase());
			// Without this check, String.valueOf would write the text "null" as the description.
			if (policy.getDescription() != null) {
				appendAttribute(xml, "description", policy.getDescription());
			}
			xml.append("/>\n");
		}
		return xml.append("</architecture>\n").toString();
	}

	/** Appends the sub components of the given node. */
	private static void appendComponents(StringBuilder xml, ComponentNode parent, String indent) {
		// Recursive: each nesting level adds one tab to the indent.
		for (ComponentNode component : parent.getSubComponents()) {
			xml.append(indent).append("<component");
			appendAttribute(xml, "name", component.getName());
			appendAttribute(xml, "x", component.getPosition().x);
			appendAttribute(xml, "y", component.getPosition().y);
			appendAttribute(xml, "width", component.getDimension().width);
			appendAttribute(xml, "height", component.getDimension().height);
			appendAttribute(xml, "stereotype", component.getStereotype().name().toLowerCase());
			// A component with neither code mappings nor sub components is self-closed; otherwise
			// its mappings come first, followed by its nested components.
			if (component.getCodeMappings().isEmpty() && !component.hasSubComponents()) {
				xml.append("/>\n");
				continue;
			}
			xml.append(">\n");
			for (CodeMapping mapping : component.getCodeMappings()) {
				xml.append(indent).append("\t<code-mapping");
				appendAttribute(xml, "type", mapping.getType().name().toLowerCase());
				appendAttribute(xml, "regex", mapping.getPattern());
				xml.append("/>\n");
			}
			appendComponents(xml, component, indent + "\t");
			xml.append(indent).append("</component>\n");
		}
	}

	/** Appends an attribute with the escaped value. */
	private static void appendAttribute(StringBuilder xml, String name, Object value) {
		// String.valueOf turns numbers and booleans into text (true becomes "true"), and a null
		// value becomes "null".
		xml.append(' ').append(name).append("=\"").append(escape(String.valueOf(value))).append('"');
	}

	/** Escapes the text for use in an attribute value. */
	private static String escape(String text) {
		// Escapes the characters that would end or break a double-quoted attribute. Newline,
		// carriage return and tab become character references so that XML attribute normalization
		// does not turn them into spaces. For example, a<b"c becomes a&lt;b&quot;c.
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&' -> escaped.append("&amp;");
			case '<' -> escaped.append("&lt;");
			case '>' -> escaped.append("&gt;");
			case '"' -> escaped.append("&quot;");
			case '\n' -> escaped.append("&#10;");
			case '\r' -> escaped.append("&#13;");
			case '\t' -> escaped.append("&#9;");
			default -> escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
