/*
 * Returns one rendering of the custom-exception hierarchy per language of the project at the
 * requested commit, as DOT text or as SVG. For each language a language-specific support is looked
 * up, the project's exception tree edges for that language are collected and exported to DOT;
 * languages without support contribute an empty string and a warning. When SVG is wanted, each DOT
 * string is run through Graphviz via a temporary file and the resulting XML is reprinted as a
 * string.
 */
package com.melnevo.service.audit;

import com.melnevo.service.audit.exceptions_hierarchy.ExceptionsTreeEdge;
import com.melnevo.service.audit.exceptions_hierarchy.ExporterExceptionsDot;
import com.melnevo.service.audit.exceptions_hierarchy.ILanguageSpecificExceptionSupport;
import com.melnevo.service.audit.exceptions_hierarchy.LanguageSpecificExceptionSupportFactory;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

@Path("api/projects/{project}/exceptions-hierarchy/graph")
public class DotExceptionsHierarchyService extends ExceptionsHierarchyServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the boolean query parameter selecting DOT output; when it is missing it arrives as
	 * false and SVG is returned.
	 */
	public static final String NAME_GRAPHVIZ_FORMAT = "isdot";

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get hierarchies of custom exceptions",
			description = "Retrieves hierarchies of custom exceptions represented graphically.", tags = "Audit")
	public List<String> getExceptionHierarchies(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Whether the DOT format is expected.") @QueryParam(NAME_GRAPHVIZ_FORMAT)
			boolean isDotFormatRequired) throws StorageException {
		Set<ELanguage> projectLanguages = getProjectLanguages(commit);
		List<String> hierarchies = new ArrayList<>();
		// Each project language adds exactly one entry, in the iteration order of the language
		// set.
		for (ELanguage language : projectLanguages) {
			String hierarchyForLanguage = processLanguage(language);
			hierarchies.add(hierarchyForLanguage);
		}
		List<String> svgHierarchies = new ArrayList<>();
		// The DOT list is returned as built, so it keeps the empty strings of unsupported
		// languages.
		if (isDotFormatRequired) {
			return hierarchies;
		}
		else {
			// Failed conversions are dropped rather than kept as placeholders, so the SVG list can
			// be shorter than the language set and its positions need not line up with the DOT
			// list.
			for (String dotHierarchy : hierarchies) {
				Optional<String> svgHierarchy = convertDotToSvg(dotHierarchy);
				svgHierarchy.ifPresent(svgHierarchies::add);
			}
			return svgHierarchies;
		}
	}

	private String processLanguage(ELanguage language) throws StorageException {
		Optional<ILanguageSpecificExceptionSupport> languageSupport = LanguageSpecificExceptionSupportFactory.getForLanguage(
				language);
		if (languageSupport.isEmpty()) {
			LOGGER.warn("Exception hierarchy analysis is not implemented for language " + language.getReadableName());
			return "";
		}
		ExporterExceptionsDot dotExceptionExporter = new ExporterExceptionsDot(languageSupport.get());
		List<ExceptionsTreeEdge> edges = getExceptionTreeEdgesFromProject(language);
		return dotExceptionExporter.exportExceptionsHierarchy(edges);
	}

	/**
	 * Returns empty when Graphviz, file access or XML parsing fails, after logging the error.
	 */
	private static Optional<String> convertDotToSvg(String hierarchyForLanguage) {
		File svgFile = null;
		try {
			TempFileFactory tempFactory = new TempFileFactory(FileSystemUtils.getTmpDir());
			svgFile = tempFactory.getTempFile("exceptions", "svg");
			new GraphvizGenerator().generateFile(hierarchyForLanguage, svgFile, EGraphvizOutputFormat.SVG);
			String svgString = XMLUtils.print(XMLUtils.parse(svgFile));
			return Optional.of(svgString);
		}
		catch (GraphvizException | IOException | TransformerException | SAXException e) {
			LOGGER.error("DOT exception while printing the exception hierarchy ", e);
			return Optional.empty();
		}
		finally {
			// The temporary file is removed on success and on failure alike; it is still null only
			// when creating it threw before the assignment.
			if (svgFile != null) {
				svgFile.delete();
			}
		}
	}
}
