/*
 * Renders an HTML page documenting the storage schema of the global storage system and of each
 * project's storage system, for callers with the administrative-services global permission.
 * generateHtml builds the page in a string buffer: addHead inlines the stylesheet, and addBody
 * walks the global store and then every primary project. For each schema entry,
 * writeStoreDocumentation lists the index class and storage options and asks extractSourceDoc for
 * the class's doc comment. That comment is searched for in the bundle directories passed through
 * the bc query parameter and is extracted by tokenizing the Java source.
 */
package com.melnevo.service.documentation;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ScannerUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.DirectoryOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to generate documentation of the global and project indexes in use.
 */
@Path("indexdoc.html")
public class IndexDocService extends ApiBase {

	/**
	 * Paths to the bundle collections used for source lookup. If none are provided, or the source code for an index is
	 * not found in the provided bundles, no documentation for the index will be included.
	 */
	@QueryParam("bc")
	@Parameter(description = "Paths to the bundle collections used for source lookup. " +
			"If none are provided, or the source code for an index is not found in the provided bundles," +
			" no documentation for the index will be included.")
	List<String> bundleCollections;

	/** Inserts the SolmeRio doc styles. */
	private static void insertSolmeRioDocStyles(HTMLWriter writer) {
		// The stylesheet is read from the legacydoc.css resource next to this class and embedded
		// inline, so the page needs no separate request for styles.
		writer.openElement(EHTMLElement.STYLE);
		writer.addText(Resource.of(IndexDocService.class, "legacydoc.css").getContentAsRawString());
		writer.closeElement(EHTMLElement.STYLE);
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Provides a readable documentation of the used indexes.", description = "Returns a HTML " +
			"page explaining all indexes in use. This requires a source distribution, if documentation of the" +
			" indexes should be included.")
	public String getPage() {
		return generateHtml();
	}

	/** Adds the body of the document. */
	private void addBody(HTMLWriter writer) {
		try {
			writer.addClosedTextElement(EHTMLElement.H1, "Global indexes");

			// The global store comes first under its own heading, and the same bundleCollections
			// list is used for every store.
			writeStoreDocumentation(getGlobalStorageSystem(), bundleCollections, writer);

			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			List<PublicProjectId> projectIds = projectIndex.getAllPrimaryPublicProjectIds();
			// With no primary projects, only a notice heading is written, so the page still shows
			// the global indexes.
			if (projectIds.isEmpty()) {
				writer.addClosedTextElement(EHTMLElement.H1,
						"No projects found! Please create a project to get information on local indexes.");
			} else {
				for (PublicProjectId id : projectIds) {
					writer.addClosedTextElement(EHTMLElement.H1, "Project indexes for " + id);
					// Each project's storage system is opened through the index layer by its
					// public id, and its entries are written under a per-project heading.
					writeStoreDocumentation(serviceInfo.getIndexLayer().openProjectStorageSystem(id),
							bundleCollections,
							writer);
				}
			}

		} catch (StorageException e) {
			// Any StorageException, whether from the global store or a project store, aborts the
			// page and is turned into a 500 response.
			throw new InternalServerErrorException(e);
		}
	}

	/** Writes documentation of the entries of the given storage system. */
	private static void writeStoreDocumentation(SchemaAwareStorageSystem storageSystem, List<String> bundleCollections,
												HTMLWriter writer) {
		IndexSchema schema = storageSystem.getSchema();

		// Entry names are sorted so the sections appear in a stable order whatever order the
		// schema returns them in.
		for (String name : CollectionUtils.sort(schema.getEntryNames())) {
			writer.addClosedTextElement(EHTMLElement.H2, name);

			writer.openElement(EHTMLElement.UL);

			SchemaEntry entry = schema.getEntry(name);
			// The list holds the index class name followed by one item per storage option, shown
			// by its enum constant name.
			writer.addClosedTextElement(EHTMLElement.LI, "Class: " + entry.getIndexClass());
			for (EStorageOption option : entry.getStorageOptions()) {
				writer.addClosedTextElement(EHTMLElement.LI, option.name());
			}

			writer.closeElement(EHTMLElement.UL);

			// Without a bc parameter the injected list is empty, so every entry gets the text "No
			// source code found!" instead of documentation.
			writer.addClosedTextElement(EHTMLElement.P,
					extractSourceDoc(entry.getIndexClass(), bundleCollections.toArray(new String[0])));
		}
	}

	/** Tries to extract the source documentation for the given index class. */
	private static String extractSourceDoc(String indexClass, String[] bundleCollections) {
		// For example, "org.solmerio.engine.index.core.ProjectIndex" becomes
		// "src/org/solmerio/engine/index/core/ProjectIndex.java", looked up inside each bundle
		// directory.
		String suffix = "src/" + indexClass.replace('.', '/') + ".java";
		// Bundle collections are tried in the given order, and the first readable source file
		// wins. A path that is not a directory throws NotFoundException, which fails the whole
		// page rather than just this entry.
		for (String bundleCollection : bundleCollections) {
			File file = new File(bundleCollection);
			if (!file.isDirectory()) {
				throw new NotFoundException("Not a directory: " + bundleCollection);
			}
			// Only direct subdirectories of a collection are treated as bundles, and the suffix is
			// resolved inside each one in turn.
			for (File bundleDirectory : file.listFiles(new DirectoryOnlyFilter())) {
				File sourceFile = new File(bundleDirectory, suffix);
				if (sourceFile.canRead()) {
					return extractHeaderComment(sourceFile);
				}
			}
		}
		return "No source code found!";
	}

	/** Extracts the header comment from the file. */
	private static String extractHeaderComment(File sourceFile) {
		List<IToken> tokens;
		try {
			tokens = ScannerUtils.getTokens(FileSystemUtils.readFile(sourceFile), ELanguage.JAVA,
					sourceFile.getAbsolutePath());
		} catch (IOException e) {
			return "I/O error: " + e.getMessage();
		}
		// Only the first documentation comment token in the file is used; a file without any
		// yields "No documentation found!".
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.DOCUMENTATION_COMMENT) {

				// extract documentation lines
				String text = LanguageProperties.of(ELanguage.JAVA).getCommentContent(token.getText());
				List<String> lines = StringUtils.splitLinesAsList(text);
				// Lines that start with @ after trimming, such as @param tags, are dropped before
				// the remaining lines are joined.
				lines = CollectionUtils.filter(lines, line -> !line.trim().startsWith("@"));

				return StringUtils.concat(lines);
			}
		}
		return "No documentation found!";
	}

	/** Generates the HTML for this page. */
	private String generateHtml() {
		StringWriter stringWriter = new StringWriter();
		// The page is built in memory: the HTMLWriter writes through a PrintWriter into a
		// StringWriter, whose content becomes the response.
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		writer.addStdHeader();
		writer.openElement(EHTMLElement.HTML);

		writer.openElement(EHTMLElement.HEAD);
		addHead(writer);
		writer.closeElement(EHTMLElement.HEAD);

		writer.openElement(EHTMLElement.BODY);
		addBody(writer);
		writer.closeElement(EHTMLElement.BODY);

		writer.closeElement(EHTMLElement.HTML);
		// The writer is closed before the buffer is read, so the returned string holds the
		// complete document.
		writer.close();

		return stringWriter.toString();
	}

	/** Adds the head to the HTML. */
	private static void addHead(HTMLWriter writer) {
		writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV, "content-type",
				EHTMLAttribute.CONTENT, "application/xhtml+xml; charset=UTF-8");
		writer.addClosedTextElement(EHTMLElement.TITLE, "Index Documentation");
		insertSolmeRioDocStyles(writer);
	}

}
