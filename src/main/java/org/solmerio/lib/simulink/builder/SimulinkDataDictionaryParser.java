package org.solmerio.lib.simulink.builder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.file.ZipFileContentProvider;

/**
 * Parses Simulink data dictionaries (.sldd). A dictionary is a zip archive whose XML parts hold the entries: an
 * element with a "Name" attribute whose child element carries the "Class" of the entry's value (e.g.
 * "Simulink.Parameter"). The data type of an entry is the value of the element named "DataType" ("BaseType" for
 * alias types) below the value. The elements of a bus ("Simulink.Bus") are the elements below it of class
 * "Simulink.BusElement", each with its "Name".
 */
public class SimulinkDataDictionaryParser implements AutoCloseable {

	/** The stream of the dictionary file. */
	private final InputStream inputStream;

	/** The uniform path of the dictionary. */
	private final String uniformPath;

	/** Constructor. The stream is closed by {@link #close()}. */
	public SimulinkDataDictionaryParser(InputStream inputStream, String uniformPath) {
		this.inputStream = inputStream;
		this.uniformPath = uniformPath;
	}

	/** Parses the dictionary. */
	public SimulinkDataDictionary parse() throws SimulinkModelBuildingException {
		ZipFileContentProvider archive;
		try {
			archive = new ZipFileContentProvider(inputStream.readAllBytes());
		} catch (IOException e) {
			throw new SimulinkModelBuildingException("Cannot read data dictionary " + uniformPath, e);
		}
		XmlSectionReader reader = new XmlSectionReader(archive);
		Set<ISimulinkDataDictionaryEntry> entries = new HashSet<>();
		for (String partName : archive.getNames()) {
			if (!partName.endsWith(".xml") || partName.startsWith("[") || partName.startsWith("_rels/")) {
				continue;
			}
			Optional<MDLSection> part = reader.read(partName);
			if (part.isPresent()) {
				collectEntries(part.get(), entries);
			}
		}
		return new SimulinkDataDictionary(uniformPath, entries);
	}

	/** Collects the entries of the section and its sub-sections. */
	private static void collectEntries(MDLSection section, Set<ISimulinkDataDictionaryEntry> entries) {
		String name = section.getParameter("Name");
		if (name != null) {
			for (MDLSection value : section.getSubSections()) {
				String entryClass = value.getParameter("Class");
				if (entryClass != null) {
					entries.add(createEntry(name, entryClass, value));
					return;
				}
			}
		}
		for (MDLSection subSection : section.getSubSections()) {
			collectEntries(subSection, entries);
		}
	}

	/** Creates the entry for the class. */
	private static ISimulinkDataDictionaryEntry createEntry(String name, String entryClass, MDLSection value) {
		String dataType = findValue(value, "DataType");
		return switch (entryClass) {
		case "Simulink.Parameter", "mpt.Parameter" -> new SimulinkParameter(name, dataType,
				findValue(value, "Value"), findValue(value, "StorageClass"));
		case "Simulink.Signal", "mpt.Signal" -> new SimulinkSignal(name, dataType);
		case "Simulink.AliasType" -> new SimulinkAliasType(name, findValue(value, "BaseType"));
		case "Simulink.NumericType" -> new SimulinkNumericType(name, findValue(value,
				"DataTypeMode"));
		case "Simulink.Bus" -> new SimulinkBus(name, collectBusElementNames(value, new ArrayList<>()));
		case "Simulink.Breakpoint" -> new SimulinkBreakpoint(name);
		case "Simulink.LookupTable" -> new SimulinkLookupTable(name, dataType);
		default -> new MatlabVariable(name, entryClass, new int[] { 1, 1 }, findValue(value, "Value"));
		};
	}

	/** Adds the names of the bus elements ("Simulink.BusElement") below the section to the list and returns it. */
	private static List<String> collectBusElementNames(MDLSection section, List<String> names) {
		for (MDLSection subSection : section.getSubSections()) {
			if ("Simulink.BusElement".equals(subSection.getParameter("Class"))) {
				names.add(subSection.getParameter("Name"));
			} else {
				collectBusElementNames(subSection, names);
			}
		}
		return names;
	}

	/**
	 * Returns the value (text without single quotes) of the element with the given "Name" below the section, or
	 * <code>null</code>.
	 */
	private static String findValue(MDLSection section, String name) {
		for (MDLSection subSection : section.getSubSections()) {
			if (name.equals(subSection.getParameter("Name"))) {
				String text = subSection.getParameter("#text");
				if (text != null) {
					return StringUtils.removeSingleQuotes(text.trim());
				}
			}
			String nested = findValue(subSection, name);
			if (nested != null) {
				return nested;
			}
		}
		String direct = section.getParameter(name);
		if (direct != null) {
			return StringUtils.removeSingleQuotes(direct.trim());
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}
}
