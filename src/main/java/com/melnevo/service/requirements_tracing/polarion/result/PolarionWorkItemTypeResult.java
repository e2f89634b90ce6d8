package com.melnevo.service.requirements_tracing.polarion.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.ExternalToolIssueFieldResultBase;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains a list of all available work item types in Polarion.
 */
@ExportToTypeScript
public class PolarionWorkItemTypeResult extends ExternalToolIssueFieldResultBase {

	/**
	 * Serialized under the JSON name "workItemTypes"; the deserialization constructor reads the
	 * same name, so the two must be renamed together.
	 */
	@JsonProperty("workItemTypes")
	private final List<PolarionWorkItemType> workItemTypes;

	/** Constructor in case of an error. */
	public PolarionWorkItemTypeResult(String errorMessage) {
		super(errorMessage);
		// An empty list rather than null, so consumers see no types when retrieval failed.
		this.workItemTypes = Collections.emptyList();
	}

	/** Constructor for successful retrieval. */
	public PolarionWorkItemTypeResult(List<PolarionWorkItemType> workItemTypes) {
		// An empty error message marks a successful retrieval.
		super("");
		this.workItemTypes = workItemTypes;
	}

	/** Constructor used for deserialization. */
	@JsonCreator
	public PolarionWorkItemTypeResult(@JsonProperty("errorMessage") String errorMessage,
									  @JsonProperty("workItemTypes") List<PolarionWorkItemType> workItemTypes) {
		// Jackson passes null for a missing "workItemTypes" property, so only this constructor can
		// leave the list null.
		super(errorMessage);
		this.workItemTypes = workItemTypes;
	}
}
