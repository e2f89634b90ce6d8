package org.solmerio.engine.index.configuration.model;

/**
 * Enumeration of available code review tools
 */
@Deprecated
public enum ECodeReviewTool implements IConnectorEnum<ECodeReviewTool> {

	/**
	 * The arguments are, in order, the readable name, a relative logo path, the website, the
	 * description and the account flag.
	 */
	CRUCIBLE("Crucible", "images/connectors/crucible.png", "https://www.atlassian.com/software/crucible",
			"Loads code reviews from Atlassian Crucible.", true);

	/** The name visible to users. */
	private final String readableName;

	/** The relative URL to the logo. */
	private final String logoUrl;

	/** The URL pointing to the code review tool's website. */
	private final String websiteUrl;

	/** A description of the connector. */
	private final String description;

	/** Whether an account is needed to use the connector. */
	private final boolean accountBased;

	/** Constructor for enum. */
	private ECodeReviewTool(String readableName, String logoUrl, String websiteUrl, String description, boolean accountBased) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.accountBased = accountBased;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getWebsiteUrl() {
		return websiteUrl;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public Boolean isBeta() {
		// Always false for every constant, independent of the constructor arguments, and never
		// null.
		return false;
	}
}
