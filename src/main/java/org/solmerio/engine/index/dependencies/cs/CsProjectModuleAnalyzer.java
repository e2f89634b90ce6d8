package org.solmerio.engine.index.dependencies.cs;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.dependencies.IProjectModuleAnalyzer;
import org.solmerio.engine.index.dependencies.ProjectModule;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads C# project files (.csproj): the module is named after the file, its
 * sources are the "Compile" items (or, for SDK style projects, all files below
 * the project's directory) and its references the "ProjectReference" items,
 * which SDK style projects pass on transitively.
 */
public class CsProjectModuleAnalyzer implements IProjectModuleAnalyzer {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The extension of C# project files. */
	private static final String PROJECT_FILE_EXTENSION = ".csproj";

	@Override
	public List<String> filterKeys(List<String> uniformPaths) {
		return uniformPaths.stream().filter(CsProjectModuleAnalyzer::isProjectFile).toList();
	}

	/** Whether the path is that of a C# project file. */
	public static boolean isProjectFile(String uniformPath) {
		return uniformPath.toLowerCase(Locale.ROOT).endsWith(PROJECT_FILE_EXTENSION);
	}

	@Override
	public Optional<ProjectModule> extractModule(BasicTokenElementInfo projectModuleFile) {
		String uniformPath = projectModuleFile.getUniformPath();
		Element project;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			project = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(projectModuleFile.getText()))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			LOGGER.warn("Could not read C# project file {}: {}", uniformPath, e.getMessage());
			return Optional.empty();
		}

		boolean sdkStyle = project.hasAttribute("Sdk");
		List<String> sourceFiles = new ArrayList<>();
		for (String include : getIncludes(project, "Compile")) {
			sourceFiles.add(UniformPathUtils.resolveRelativePath(uniformPath, include));
		}
		List<String> references = new ArrayList<>();
		for (String include : getIncludes(project, "ProjectReference")) {
			references.add(UniformPathUtils.resolveRelativePath(uniformPath, include));
		}
		String name = StringUtils.removeLastPart(UniformPathUtils.getElementName(uniformPath), '.');
		return Optional.of(new ProjectModule(name, sourceFiles, references, sdkStyle, sdkStyle));
	}

	/** Returns the normalized "Include" attributes of the items with the given tag. */
	private static List<String> getIncludes(Element project, String tag) {
		List<String> includes = new ArrayList<>();
		NodeList items = project.getElementsByTagName(tag);
		for (int i = 0; i < items.getLength(); i++) {
			String include = ((Element) items.item(i)).getAttribute("Include");
			if (!StringUtils.isEmpty(include)) {
				includes.add(include.replace('\\', '/'));
			}
		}
		return includes;
	}
}
