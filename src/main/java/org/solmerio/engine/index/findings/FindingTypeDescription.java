package org.solmerio.engine.index.findings;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The readable name and description of a finding type, and the analysis tool that reports it. */
@IndexValueClass
public class FindingTypeDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The readable name of the finding type. */
	@JsonProperty("name")
	private final String name;

	/** The description of the finding type. */
	@JsonProperty("description")
	private final String description;

	/** The tool that reports findings of the type, or <code>null</code> if unknown. */
	@JsonProperty("analysisTool")
	private final @Nullable EAnalysisTool analysisTool;

	/** Constructor. */
	@JsonCreator
	public FindingTypeDescription(@JsonProperty("name") String name, @JsonProperty("description") String description,
			@JsonProperty("analysisTool") @Nullable EAnalysisTool analysisTool) {
		this.name = name;
		this.description = description;
		this.analysisTool = analysisTool;
	}

	/** Creates the description of the finding type described by the descriptor. */
	public FindingTypeDescription(FindingDescriptor findingDescriptor) {
		this(findingDescriptor.getReadableName(), findingDescriptor.getDescription(), findingDescriptor.getTool());
	}

	/** Returns the readable name of the finding type. */
	public String getName() {
		return name;
	}

	/** Returns the description of the finding type. */
	public String getDescription() {
		return description;
	}

	/** Returns the tool that reports findings of the type, or <code>null</code> if unknown. */
	public @Nullable EAnalysisTool getAnalysisTool() {
		return analysisTool;
	}

	/** Returns a copy with the given description. */
	public FindingTypeDescription withDescription(String newDescription) {
		return new FindingTypeDescription(name, newDescription, analysisTool);
	}
}
