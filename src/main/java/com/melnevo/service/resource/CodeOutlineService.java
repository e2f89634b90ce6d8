package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The API to answer the question "what does my code look like".
 */
@Path("api/projects/{project}/code-outline")
@ServiceType(EServiceType.WEB_UI)
public class CodeOutlineService extends ApiBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Entity types that are rendered into the code outline. */
	private static final EnumSet<EShallowEntityType> RENDERED_ENTITY_TYPES = EnumSet.of(EShallowEntityType.ATTRIBUTE,
			EShallowEntityType.METHOD, EShallowEntityType.TYPE);

	/**
	 * Return the code outline for a full path.
	 */
	@GET
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get code outline", description = "Returns a code outline for a file, which summarizes the abstract syntax tree of the code", tags = {
			"Source Code", "Project" }, responses = @ApiResponse(responseCode = "404", description = "If no corresponding file exists"))
	@Cache(eTagContributors = { AnalysisStateContributor.class, RequestContributor.class }, maxAge = 1)
	public List<OutlineElement> getCodeOutline(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Architecture paths are mapped to the underlying code path, which keys the content index.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		TokenElementInfo tokenElement = tokenElementIndex.getValue(uniformPath);
		if (tokenElement == null) {
			throw new NotFoundException("File " + uniformPath + " does not exist");
		}
		// Preprocessor tokens are excluded, so the outline shows only entities of the parsed code.
		return createOutline(tokenElement.getShallowEntitiesWithoutPreprocessorTokens());
	}

	/** Create outline from shallow entities */
	private static List<OutlineElement> createOutline(List<ShallowEntity> shallowEntities) {
		// A file without shallow entities, or with null entities, yields an empty outline instead
		// of an empty traversal.
		if (CollectionUtils.isNullOrEmpty(shallowEntities)) {
			return Collections.emptyList();
		}
		OutlineElementCreator creator = new OutlineElementCreator();
		ShallowEntity.traverse(shallowEntities, creator);
		return creator.getElements();
	}

	/**
	 * Traverses the list of shallow entities and generates outline elements. The method is supposed to be used like
	 * this:
	 *
	 * <pre>
	 * OutlineElementCreator creator = new OutlineElementCreator();
	 * ShallowEntity.traverse(shallowEntities, creator);
	 * List<OutlineElement> elements = creator.getElements();
	 * </pre>
	 */
	/* package */ static class OutlineElementCreator implements IShallowEntityVisitor {

		/**
		 * Stack of child lists. The bottom list collects the top-level elements; each entity that becomes an outline
		 * element pushes a new list for its children while it is visited and pops it again when the visit ends.
		 */
		private final Stack<List<OutlineElement>> children = new Stack<>();

		public OutlineElementCreator() {
			// The bottom list collects top-level elements. getElements relies on this list never
			// being popped.
			children.push(new ArrayList<>());
		}

		/**
		 * Returning true lets the traversal descend into children. A rendered element pushes its
		 * own child list first, so the entities nested inside it land in that list.
		 */
		@Override
		public boolean visit(ShallowEntity entity) {
			if (shouldCreateOutlineElement(entity)) {
				children.push(new ArrayList<>());
			}
			return true;
		}

		/**
		 * This must use the same predicate as visit, so that every push is matched by exactly one
		 * pop. Otherwise elements end up under the wrong parent or the stack empties.
		 */
		@Override
		public void endVisit(ShallowEntity entity) {
			if (shouldCreateOutlineElement(entity)) {
				// The popped list holds this entity's children. The finished element is then added
				// to the parent list now on top of the stack.
				OutlineElement element = new OutlineElement(entity.getStartLine(), entity.getName(),
						entity.getType().name(), children.pop());
				children.peek().add(element);
			}
		}

		/** Whether the given element is supposed to be part of the rendered outline */
		private static boolean shouldCreateOutlineElement(ShallowEntity entity) {
			// Entities without a name, or of a type that is not rendered, get no element and push
			// no list. Rendered entities nested inside them are attached to the nearest rendered
			// ancestor. For example, a method inside an unnamed type becomes a top-level element.
			if (StringUtils.isEmpty(entity.getName())) {
				return false;
			}
			return RENDERED_ENTITY_TYPES.contains(entity.getType());
		}

		public List<OutlineElement> getElements() {
			// An unbalanced push and pop would have removed the constructor's list, which this
			// check catches.
			CCSMAssert.isFalse(children.isEmpty(), "Algorithmic error: stack must never be empty at this point. "
					+ "The list we pushed in the constructor should never have been popped off.");
			return children.peek();
		}
	}

	/**
	 * A single element in the code outline.
	 */
	@ExportToTypeScript
	/* package */ static class OutlineElement {
		/** Sub-elements of this element that are on lines further down. */
		@JsonProperty("children")
		private final List<OutlineElement> children;

		/** The line number on which the element starts. */
		@JsonProperty("lineNumber")
		private final int lineNumber;

		/** The human-readable name of the element. */
		@JsonProperty("name")
		private final String name;

		/** The element type, e.g. class or method. */
		@JsonProperty("type")
		private final String type;

		/** Instantiates a new {@link CodeOutlineService.OutlineElement}. */
		public OutlineElement(int lineNumber, String name, String type,
				List<CodeOutlineService.OutlineElement> children) {

			this.lineNumber = lineNumber;
			this.name = name;
			this.type = type;
			this.children = children;
		}

		@Override
		public String toString() {
			// Indentation starts at zero for the element this method is called on.
			return outlineElementToString(this, 0);
		}

		/** Converts the given {@link CodeOutlineService.OutlineElement} to a readable string. */
		private static String outlineElementToString(CodeOutlineService.OutlineElement element, int indentation) {
			StringBuilder builder = new StringBuilder();
			// Each nesting level adds two spaces. For example, a method that is a child of a type
			// prints as "  METHOD run on line 12" below the type's line.
			builder.append(StringUtils.fillString(indentation, ' ')).append(element.type).append(" ")
					.append(element.name).append(" on line ").append(element.lineNumber).append("\n");
			for (CodeOutlineService.OutlineElement child : element.children) {
				builder.append(outlineElementToString(child, indentation + 2));
			}
			return builder.toString();
		}
	}
}
