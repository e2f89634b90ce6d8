/*
 * Serves a GET endpoint that returns an issue's whole hierarchy. It looks up the requested issue,
 * climbs parent links up to the topmost ancestor it can find, and then builds a tree of child
 * issues from that root downward by recursion. The parent IDs passed on the way up are kept
 * nearest-first and attached only to the root node, as pathToIssueOfInterest. Child IDs come from
 * IssueUtils.determineChildIssues, while issue contents come from the one IssueIndex opened per
 * request and passed down through the recursion.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.utils.IssueUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Exposes methods for querying an issue hierarchy.
 */
@Path("api/projects/{project}/issues/{issueId}/hierarchy")
public class IssueHierarchyService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the respective issue hierarchy for the given issue. */
	@GET
	@Operation(summary = "Get issue hierarchy", description = "Retrieves the respective issue hierarchy for the given issue.", tags = {
			"Issues"}, responses = {
			@ApiResponse(responseCode = "404", description = "The issue with given ID could not be found.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueHierarchy getIssueHierarchy(
			@Parameter(description = "ID of the issue to retrieve the hierarchy for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string")) @PathParam("issueId") MelnevoIssueId issueId)
			throws StorageException {
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		// An unknown issue ends the request with a 404 before any traversal starts.
		MelnevoIssue originatingIssue = issueIndex.getIssue(issueId);
		if (originatingIssue == null) {
			throw new NotFoundException("The issue with ID '" + issueId + "' could not be found!");
		}

		// IDs are stored in the order the climb visits them. For example, if issue C has parent B
		// and B has parent A, the list becomes the string forms of B and then A, and A is the
		// root.
		List<String> allParentIssueIds = new ArrayList<>();
		while (originatingIssue.getParentId().isPresent()) {
			MelnevoIssueId parentId = originatingIssue.getParentId().get();
			MelnevoIssue parentIssue = issueIndex.getIssue(parentId);
			// When a parent is not in the index, the climb stops at the last issue it found. That
			// issue becomes the root, and the missing ID is not added to the path.
			if (parentIssue == null) {
				LOGGER.warn(
						"Did not find parent issue " + parentId + " of issue " + originatingIssue.getId().getExternalId()
								+ ". Maybe connection problems during issue retrieval occurred?");
				break;
			}
			allParentIssueIds.add(parentId.toString());
			// The variable is reassigned on purpose, so after the loop it holds the root of the
			// hierarchy and no longer the requested issue.
			originatingIssue = parentIssue;
		}

		// Only the root node carries the path list, and the tree below it is built starting from
		// that root.
		return new IssueHierarchy(originatingIssue, getChildrenOfIssue(originatingIssue, issueIndex), allParentIssueIds);
	}

	/**
	 * Builds the subtree depth-first. Each child node gets its own recursively built children and
	 * a null path, and leaf issues end up with an empty list.
	 */
	private List<IssueHierarchy> getChildrenOfIssue(MelnevoIssue issue, IssueIndex issueIndex) throws StorageException {
		List<MelnevoIssueId> childrenIssueIds = IssueUtils
				.determineChildIssues(issue.getId(), getProjectStorageSystem(), getGlobalStorageSystem(),
						false);
		List<IssueHierarchy> children = new ArrayList<>();
		for (MelnevoIssueId childIssueId : childrenIssueIds) {
			MelnevoIssue childIssue = issueIndex.getIssue(childIssueId);
			children.add(new IssueHierarchy(childIssue, getChildrenOfIssue(childIssue, issueIndex)));
		}
		return children;
	}

	/** Data-structure for exposing the issue hierarchy over HTTP. */
	@ExportToTypeScript
	static class IssueHierarchy {

		private static final String ID_PROPERTY = "id";
		private static final String SUBJECT_PROPERTY = "subject";
		private static final String CHILDREN_PROPERTY = "children";
		private static final String STATUS_PROPERTY = "status";

		/** The summary of the issue. */
		@JsonProperty(SUBJECT_PROPERTY)
		private final String subject;

		/** The status of the issue. */
		@JsonProperty(STATUS_PROPERTY)
		private final String status;

		/** The ID of the issue. */
		@JsonProperty(ID_PROPERTY)
		final MelnevoIssueId id;

		/** The nested child issues */
		@JsonProperty(CHILDREN_PROPERTY)
		private List<IssueHierarchy> children;

		private static final String PATH_TO_ISSUE_OF_INTEREST_PROPERTY = "pathToIssueOfInterest";

		/** List of issue IDs (as Strings) that lead to the issue id initially requested. */
		@JsonProperty(PATH_TO_ISSUE_OF_INTEREST_PROPERTY)
		private final @Nullable List<String> pathToIssueOfInterest;

		/**
		 * Used for nested nodes, which have no path to the requested issue.
		 */
		private IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children) {
			this(issue, children, null);
		}

		private IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children,
				@Nullable List<String> pathToIssueOfInterest) {
			this.id = issue.getId();
			this.subject = issue.getSubject();
			this.status = issue.getStatus();
			this.children = children;
			this.pathToIssueOfInterest = pathToIssueOfInterest;
		}

		/**
		 * Lets Jackson rebuild a node from its JSON keys. It assigns all five fields directly,
		 * including a null path.
		 */
		@JsonCreator
		public IssueHierarchy(@JsonProperty(ID_PROPERTY) MelnevoIssueId id,
				@JsonProperty(SUBJECT_PROPERTY) String subject, @JsonProperty(STATUS_PROPERTY) String status,
				@JsonProperty(CHILDREN_PROPERTY) List<IssueHierarchy> children,
				@JsonProperty(PATH_TO_ISSUE_OF_INTEREST_PROPERTY) @Nullable List<String> pathToIssueOfInterest) {
			this.id = id;
			this.subject = subject;
			this.status = status;
			this.children = children;
			this.pathToIssueOfInterest = pathToIssueOfInterest;
		}
	}
}
