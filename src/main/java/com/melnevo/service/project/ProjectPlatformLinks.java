package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Resembles platform link templates for a connector */
@ExportToTypeScript
public class ProjectPlatformLinks {

	/**
	 * Both property names are shared by the field annotations and the creator parameters, so
	 * serialized and deserialized names always match. Renaming one changes the JSON contract and
	 * the exported TypeScript type.
	 */
	private static final String COMMIT_LINK_TEMPLATE_PROPERTY = "commitLinkTemplate";

	private static final String COMMIT_LINK_IN_MERGE_REQUEST_TEMPLATE_PROPERTY = "commitInMergeRequestLinkTemplate";

	/** Link template for links to commits. */
	@JsonProperty(COMMIT_LINK_TEMPLATE_PROPERTY)
	public final String commitLinkTemplate;

	/** Link template for links to commits in a merge request. */
	@JsonProperty(COMMIT_LINK_IN_MERGE_REQUEST_TEMPLATE_PROPERTY)
	public final String commitInMergeRequestLinkTemplate;

	/**
	 * @param commitLinkTemplate            Link template for links to commits.
	 * @param commitInMergeRequestLinkTemplate Link template for links to commits
	 *                                      in a merge request.
	 */
	@JsonCreator
	ProjectPlatformLinks(
			@JsonProperty(COMMIT_LINK_TEMPLATE_PROPERTY) String commitLinkTemplate,
			@JsonProperty(COMMIT_LINK_IN_MERGE_REQUEST_TEMPLATE_PROPERTY) String commitInMergeRequestLinkTemplate) {
		// Templates are stored as given, and null is accepted.
		this.commitLinkTemplate = commitLinkTemplate;
		this.commitInMergeRequestLinkTemplate = commitInMergeRequestLinkTemplate;
	}

}
