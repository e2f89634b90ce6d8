package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A section of a Simulink model file: a named group of parameters and sub-sections, e.g. "Block { BlockType Gain ...
 * }" in the MDL format or an element with its attributes and &lt;P&gt; children in the XML format of SLX files.
 */
public class MDLSection {

	/** The name of the section. */
	private final String name;

	/** The parameters by name, in the order of the file. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** The sub-sections in the order of the file. */
	private final List<MDLSection> subSections = new ArrayList<>();

	/** Constructor. */
	public MDLSection(String name) {
		this.name = name;
	}

	/** Returns the name of the section. */
	public String getName() {
		return name;
	}

	/** Returns the value of the parameter or <code>null</code>. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Returns the parameters by name. */
	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	/** Sets a parameter. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Returns all sub-sections. */
	public List<MDLSection> getSubSections() {
		return Collections.unmodifiableList(subSections);
	}

	/** Returns the sub-sections with the given name. */
	public List<MDLSection> getSubSections(String name) {
		List<MDLSection> result = new ArrayList<>();
		for (MDLSection section : subSections) {
			if (section.name.equals(name)) {
				result.add(section);
			}
		}
		return result;
	}

	/** Returns the first sub-section with the given name or <code>null</code>. */
	public MDLSection getFirstSubSection(String name) {
		for (MDLSection section : subSections) {
			if (section.name.equals(name)) {
				return section;
			}
		}
		return null;
	}

	/** Adds a sub-section. */
	public void addSubSection(MDLSection section) {
		subSections.add(section);
	}

	@Override
	public String toString() {
		return name + " " + parameters;
	}
}
