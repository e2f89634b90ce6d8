package com.melnevo.index.architecture;

import java.util.Collection;
import java.util.Collections;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An architecture as edited in the architecture editor: the components with their code mappings, the policies and
 * the scope, in the same JSON form as an {@link ArchitectureAssessmentInfo}. Assessment results in the data are
 * ignored when the architecture is written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchitectureInfo extends ArchitectureAssessmentInfo {

	/** Serialization id. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	@JsonCreator
	public ArchitectureInfo(@JsonProperty("root") ArchitectureComponentInfo rootComponent,
			@JsonProperty("orphans") Collection<String> orphans, @JsonProperty("fileBased") boolean fileBased,
			@JsonProperty("legacyCodeMapping") boolean legacyCodeMapping,
			@JsonProperty("structureOnly") boolean structureOnly,
			@JsonProperty("findingCreation") EFindingCreationType findingCreation,
			@JsonProperty("unsupportedLanguages") Collection<String> unsupportedLanguages) {
		super(rootComponent, orphans == null ? Collections.emptyList() : orphans, fileBased, legacyCodeMapping,
				structureOnly, findingCreation == null ? EFindingCreationType.NONE : findingCreation,
				unsupportedLanguages == null ? Collections.emptyList() : unsupportedLanguages);
	}
}
