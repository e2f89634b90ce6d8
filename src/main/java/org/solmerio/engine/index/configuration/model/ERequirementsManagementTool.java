package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Types of requirements management tool connectors */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ERequirementsManagementTool implements IConnectorEnum<ERequirementsManagementTool> {

	/** Polarion connector */
	POLARION("Polarion", "images/connectors/polarion.png", "https://polarion.plm.automation.siemens.com/",
			"Reads work items from Polarion Application Lifecycle Management tool."),

	/** Jira connector */
	JIRA("Jira as Requirement Management Tool", "images/connectors/jira.svg",
			"https://www.atlassian.com/en/software/jira", "Loads issues from the Jira tracker.", true,
			EPasswordType.BOTH),

	/** Azure DevOps connector */
	AZURE_DEVOPS("Azure DevOps Boards as Requirement Management Tool", "images/connectors/azure_devops.png",
			"https://docs.microsoft.com/en-us/azure/devops/boards/index?view=azure-devops",
			"Loads work items from Azure DevOps Boards (formerly known as TFS)."),

	/** RTC connector */
	RTC("IBM RTC/Jazz as Requirement Management Tool", "images/connectors/jazz.png", "http://www.jazz.net/",
			"Loads work items from an IBM RTC/Jazz server."),

	/** Codebeamer connector */
	CODEBEAMER("codebeamer", "images/connectors/codebeamer.png", "https://codebeamer.com/",
			"Loads tracker items from codebeamer.");

	/** Key for the JSON property */
	private static final String READABLE_NAME_PROPERTY_NAME = "readableName";

	/** Key for the JSON property */
	private static final String LOGO_URL_PROPERTY_NAME = "logoUrl";

	/** Key for the JSON property */
	private static final String WEBSITE_URL_PROPERTY_NAME = "websiteUrl";

	/** Key for the JSON property */
	private static final String DESCRIPTION_PROPERTY_NAME = "description";

	/** Key for the JSON property */
	private static final String ACCOUNT_BASED_PROPERTY_NAME = "accountBased";

	/** Key for the JSON property */
	private static final String PASSWORD_TYPE_PROPERTY_NAME = "passwordType";

	/** Visible name of this connector */
	@JsonProperty(READABLE_NAME_PROPERTY_NAME)
	private final String readableName;

	/** URL of logo shown in client */
	@JsonProperty(LOGO_URL_PROPERTY_NAME)
	private final String logoUrl;

	/** The connector's website */
	@JsonProperty(WEBSITE_URL_PROPERTY_NAME)
	private final String websiteUrl;

	/** The connector's description */
	@JsonProperty(DESCRIPTION_PROPERTY_NAME)
	private final String description;

	/** If is account based */
	@JsonProperty(ACCOUNT_BASED_PROPERTY_NAME)
	private final boolean accountBased;

	/** The password type to be used by this connector */
	@JsonProperty(PASSWORD_TYPE_PROPERTY_NAME)
	private final @ExportAsType("EPasswordType") EPasswordType passwordType;

	/**
	 * Constructs a new instance of {@link ERequirementsManagementTool} with password type
	 * {@link EPasswordType#PASSWORD} as default
	 */
	ERequirementsManagementTool(String readableName, String logoUrl, String websiteUrl, String description) {
		// Four-argument constants are account based with EPasswordType.PASSWORD. Only JIRA uses
		// the full form, to select EPasswordType.BOTH.
		this(readableName, logoUrl, websiteUrl, description, true, EPasswordType.PASSWORD);
	}

	/**
	 * Canonical constructor that assigns every field. The JsonProperty names mirror the field
	 * annotations so the same keys are used in both directions.
	 */
	ERequirementsManagementTool(@JsonProperty(READABLE_NAME_PROPERTY_NAME) String readableName,
			@JsonProperty(LOGO_URL_PROPERTY_NAME) String logoUrl,
			@JsonProperty(WEBSITE_URL_PROPERTY_NAME) String websiteUrl,
			@JsonProperty(DESCRIPTION_PROPERTY_NAME) String description,
			@JsonProperty(ACCOUNT_BASED_PROPERTY_NAME) boolean accountBased,
			@JsonProperty(PASSWORD_TYPE_PROPERTY_NAME) EPasswordType passwordType) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.accountBased = accountBased;
		this.passwordType = passwordType;
	}

	/** Visible name of this connector */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** URL of logo shown in client */
	@Override
	public String getLogoUrl() {
		return logoUrl;
	}

	/** The connector's website */
	@Override
	public String getWebsiteUrl() {
		return websiteUrl;
	}

	/** The connector's description */
	@Override
	public String getDescription() {
		return description;
	}

	/** The connector's long description */
	@Override
	public @Nullable String getLongDescription() {
		// Requirements management tools never carry a long description. The interface method is
		// satisfied with a constant.
		return null;
	}

	/** is currently beta */
	@Override
	public Boolean isBeta() {
		// No requirements management tool is flagged as beta. This value is constant for all
		// constants.
		return false;
	}

	/** If this connector is not a user defined one but an auto generated one */
	@Override
	public Boolean isAutoGenerated() {
		// All requirements management tools are user defined. None is auto generated.
		return false;
	}

	/** Static ConnectortType-Map to receive instances by name using {@link #findByReadableName(String)} */
	private final static Map<String, ERequirementsManagementTool> REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME = Collections
			.unmodifiableMap(Arrays.stream(values()).collect(
					Collectors.toMap(ERequirementsManagementTool::getReadableName, Function.identity())));

	/**
	 * Returns the {@link ERequirementsManagementTool} instance for the given name wrapped in an {@link Optional}.
	 */
	public static Optional<ERequirementsManagementTool> findByReadableName(String readableName) {
		// The lookup map is built with Collectors.toMap, which throws during class initialization
		// on a duplicate readable name, so names must stay unique. An unknown or null name yields
		// an empty Optional.
		return Optional.ofNullable(REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME.get(readableName));
	}

	/** Returns the readable names of all connector types */
	public static UnmodifiableSet<String> getReadableNames() {
		// The key set comes from an unmodifiable map filled once at class initialization, so the
		// returned names never change.
		return CollectionUtils.asUnmodifiable(REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME.keySet());
	}
}
