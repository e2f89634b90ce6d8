package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Description of a finding type reported by an external tool: its type id, readable name,
 * description and default enablement.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalFindingsDescription implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** The id of the finding type. */
	@JsonProperty("typeId")
	private final String typeId;

	/** The readable name. */
	@JsonProperty("name")
	private final String name;

	/** The description. */
	@JsonProperty("description")
	private final String description;

	/** The default enablement of the findings. */
	@JsonProperty("enablement")
	private final EFindingEnablement enablement;

	/** Constructor. */
	@JsonCreator
	public ExternalFindingsDescription(@JsonProperty("typeId") String typeId, @JsonProperty("name") String name,
			@JsonProperty("description") String description,
			@JsonProperty("enablement") EFindingEnablement enablement) {
		this.typeId = typeId;
		this.name = name;
		this.description = description;
		this.enablement = enablement;
	}

	/** Returns {@link #typeId}. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns {@link #name}. */
	public String getName() {
		return name;
	}

	/** Returns {@link #description}. */
	public String getDescription() {
		return description;
	}

	/** Returns {@link #enablement}. */
	public EFindingEnablement getEnablement() {
		return enablement;
	}

	/** Returns an error message if the type id is no valid identifier. */
	public Optional<String> validateIdentifiers() {
		return ServiceUtils.getErrorMessageForInvalidIdentifiers(typeId, "Type ID");
	}
}
