package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Map;

/**
 * A rule (diagnostic descriptor) of a Roslyn analyzer as written to the "rules" of a run in a Roslyn error log
 * (SARIF 1.0).
 */
public class RoslynRule implements IExternalToolRule {

	/** The rule ID, e.g. CA1000. */
	@JsonProperty("id")
	private final String id;

	/** The title of the rule. */
	@JsonProperty("shortDescription")
	private final String shortDescription;

	/** The description of the rule. */
	@JsonProperty("fullDescription")
	private final String fullDescription;

	/** The default severity: error, warning, note or hidden. */
	@JsonProperty("defaultLevel")
	private final String defaultLevel;

	/** Further properties, e.g. category and isEnabledByDefault. */
	@JsonProperty("properties")
	private final Map<String, Object> properties;

	/** Constructor. */
	@JsonCreator
	public RoslynRule(@JsonProperty("id") String id, @JsonProperty("shortDescription") String shortDescription,
			@JsonProperty("fullDescription") String fullDescription, @JsonProperty("defaultLevel") String defaultLevel,
			@JsonProperty("properties") Map<String, Object> properties) {
		this.id = id;
		this.shortDescription = shortDescription;
		this.fullDescription = fullDescription;
		this.defaultLevel = defaultLevel;
		this.properties = properties == null ? Map.of() : properties;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getShortDescription() {
		if (shortDescription == null) {
			return id;
		}
		return shortDescription;
	}

	@Override
	public String getFullDescription() {
		return fullDescription;
	}

	/** Errors are red, other levels yellow; rules not enabled by default are off. */
	@Override
	public EFindingEnablement getFindingEnablement() {
		if (Boolean.FALSE.equals(properties.get("isEnabledByDefault"))) {
			return EFindingEnablement.OFF;
		}
		if ("error".equalsIgnoreCase(defaultLevel)) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}
}
