/*
 * Converts uploaded architecture content into Melnevo architecture XML. Content already in that
 * format is returned as given. A newline-separated file list is turned into a new definition named
 * after architecturePath, with the current user's full name and the current time as creation info.
 * If templatePath is set, the template is read from the project's "content" token index at
 * historyAccessOption, and its component tree is copied into the new definition. Each path then
 * goes into the copy of the component the mapper assigns it to. Without a template, a single "all"
 * component includes every path, each as a regex-quoted include pattern.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;

import jakarta.ws.rs.BadRequestException;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.architecture.assessment.TypeToComponentMapper;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Methods for converting different formats of architecture description to Melnevo internal format.
 */
public class ArchitectureConverter {

	/**
	 * serviceInfo supplies the current user, the project storage and the public id used for XML
	 * output; templatePath may be empty, which means no template, and historyAccessOption selects
	 * which stored version of the template is read.
	 */
	private final IMelnevoServiceInfo serviceInfo;
	private final String architecturePath;
	private final String templatePath;
	private final HistoryAccessOption historyAccessOption;

	public ArchitectureConverter(IMelnevoServiceInfo serviceInfo, String templatePath, String architecturePath,
								 HistoryAccessOption historyAccessOption) {
		this.serviceInfo = serviceInfo;
		this.architecturePath = architecturePath;
		this.templatePath = templatePath;
		this.historyAccessOption = historyAccessOption;
	}

	/**
	 * Convert the contents of the file to {@link EArchitectureFormat#MELNEVO_ARCHITECTURE}.
	 */
	public String convertArchitecture(String content, EArchitectureFormat format)
			throws StorageException, BadRequestException {
		// A missing format is treated as the Melnevo XML format, so the content is returned
		// unchanged rather than rejected.
		if (format == null) {
			format = EArchitectureFormat.MELNEVO_ARCHITECTURE;
		}

		// Each existing constant has its own case; the default only guards constants that have no
		// case here.
		switch (format) {
			case MELNEVO_ARCHITECTURE:
				return content;

			case FILE_LIST:
				return createFileListArchitecture(content);

			default:
				throw new AssertionError("Unknown format: " + format);
		}
	}

	/**
	 * The template is obtained first, so a missing or unreadable template fails with
	 * BadRequestException before any definition is built.
	 */
	private String createFileListArchitecture(String content) throws StorageException, BadRequestException {
		Optional<ArchitectureDefinition> templateArchitecture = obtainTemplateArchitecture();

		String architectureName = UniformPathUtils.getElementName(architecturePath);
		ArchitectureCreationModificationInfo creationAndModificationInfo = new ArchitectureCreationModificationInfo(
				serviceInfo.getUser().getFullName(),
				System.currentTimeMillis());

		ArchitectureDefinition architecture;
		try {
			// The patterns passed here are constants, so a SolmeRioException is not expected from
			// this call.
			architecture = new ArchitectureDefinition(architectureName, true, EFindingCreationType.NONE, ".*", "",
					creationAndModificationInfo);
		} catch (SolmeRioException e) {
			throw new AssertionError("Should not happen, as patterns are fixed!", e);
		}

		// Empty lines are dropped and the rest are trimmed, then sorted; for content "b \n\na" the
		// result is ["a", "b"]. Duplicate lines are kept.
		List<String> paths = CollectionUtils.sort(
				CollectionUtils
						.filterAndMap(StringUtils.splitLinesAsList(content), line -> !StringUtils.isEmpty(line),
								String::trim));

		if (templateArchitecture.isPresent()) {
			// If a template architecture is present, distribute the paths into the
			// corresponding components of the template architecture.
			TypeToComponentMapper typeToComponentMapper = new TypeToComponentMapper(templateArchitecture.get());
			// The mapper receives a set, so duplicate paths are mapped only once;
			// insertPathsIntoComponents later looks each path up again.
			typeToComponentMapper.map(new HashSet<>(paths));

			// Filled by duplicateComponentHierarchyFromTemplate and read by
			// insertPathsIntoComponents, so the copy must be made before paths are inserted.
			Map<ComponentNode, ComponentNode> templateToTargetComponent = new HashMap<>();
			// The new definition itself serves as the root node, so the template's top-level
			// components become its direct sub-components.
			duplicateComponentHierarchyFromTemplate(architecture, templateArchitecture.get(), templateToTargetComponent);

			insertPathsIntoComponents(paths, templateToTargetComponent, typeToComponentMapper);
		} else {
			// If there is no template architecture, create a component that encompasses all paths.
			ComponentNode component = new ComponentNode("all", new Point(100, 100), new Dimension(400, 200),
					EStereotype.NONE);
			architecture.addSubComponent(component);

			// Pattern.quote makes characters such as '.' in a path match literally; "src/a.java"
			// becomes \Qsrc/a.java\E.
			paths.forEach(path -> component.addIncludePattern(Pattern.quote(path)));
		}

		return ArchitectureEditorUtils.architectureDefinitionToXML(architecture, serviceInfo.getPrimaryPublicId());
	}

	/**
	 * For each path, the mapper gives the template component, and the map gives that component's
	 * copy. The assertion fails when the mapper yields a component without a copy, or yields none
	 * at all, since HashMap.get(null) returns null here.
	 */
	private static void insertPathsIntoComponents(List<String> paths,
												  Map<ComponentNode, ComponentNode> templateToTargetComponent,
												  TypeToComponentMapper typeToComponentMapper) {
		for (String path : paths) {
			ComponentNode mappedComponent = typeToComponentMapper.getMappedComponentForType(path);
			ComponentNode targetComponent = templateToTargetComponent.get(mappedComponent);
			CCSMAssert.isNotNull(targetComponent);

			targetComponent.addIncludePattern(Pattern.quote(path));
		}
	}

	/**
	 * Walks the template depth-first and creates one target node per template node, with the same
	 * name, position and dimension but stereotype NONE. Every template node is recorded in
	 * templateToTargetComponent, nested ones included.
	 */
	private void duplicateComponentHierarchyFromTemplate(ComponentNode targetNode, ComponentNode templateNode,
														 Map<ComponentNode, ComponentNode> templateToTargetComponent) {
		for (ComponentNode templateComponent : templateNode.getSubComponents()) {
			ComponentNode targetComponent = new ComponentNode(templateComponent.getName(),
					templateComponent.getPosition(), templateComponent.getDimension(), EStereotype.NONE);
			targetNode.addSubComponent(targetComponent);

			templateToTargetComponent.put(templateComponent, targetComponent);

			if (templateComponent.hasSubComponents()) {
				duplicateComponentHierarchyFromTemplate(targetComponent, templateComponent,
						templateToTargetComponent);
			}
		}
	}

	/**
	 * An empty templatePath means no template. A path absent from the index, or a stored file that
	 * cannot be parsed as an architecture, is reported as BadRequestException, and the parse
	 * error's message is included.
	 */
	private Optional<ArchitectureDefinition> obtainTemplateArchitecture() throws StorageException, BadRequestException {
		if (StringUtils.isEmpty(templatePath)) {
			return Optional.empty();
		}

		TokenElementIndex contentIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		TokenElementInfo element = contentIndex.getValue(templatePath);
		if (element == null) {
			throw new BadRequestException("Could not find template architecture with path " + templatePath);
		}
		try {
			return Optional.of(ArchitectureDefinitionReader.read(element.getUniformPath(), element.getText()));
		} catch (SolmeRioException e) {
			throw new BadRequestException("File stored at template architecture path " + templatePath
					+ " is not a valid architecture file: " + e.getMessage(), e);
		}

	}

	/** Supported architecture formats. */
	public enum EArchitectureFormat {

		/** Default Melnevo architecture XML */
		MELNEVO_ARCHITECTURE,

		/**
		 * As file list. For this, a very simple architecture is generated having a single root component with all the
		 * files listed as includes.
		 */
		FILE_LIST
	}
}
