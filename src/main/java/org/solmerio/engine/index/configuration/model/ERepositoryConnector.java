package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.EVersionControlSystemType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Type of repository connector */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ERepositoryConnector implements IConnectorEnum<ERepositoryConnector> {

	/** TFVC connector (TFS is the former product name) */
	TFS("Azure DevOps TFVC (TFS)", "images/connectors/tfvc.png",
			"https://docs.microsoft.com/en-us/azure/devops/repos/tfvc/?toc=%2Fazure%2Fdevops%2Frepos%2Ftfvc%2Ftoc.json&bc=%2Fazure%2Fdevops%2Frepos%2Ftfvc%2Fbreadcrumb%2Ftoc.json&view=azure-devops",
			"Reads files from Azure DevOps stored in a Team Foundation Version Control repository (formerly known as TFS).",
			true, EPasswordType.ACCESS_TOKEN),

	/** A File System connector */
	FILE_SYSTEM("File System", "images/connectors/file.png", "", "Reads files from a directory in the local file system.",
			false),

	/** GIT connector */
	GIT(EVersionControlSystemType.GIT.getLabel(), "images/connectors/git.svg", "http://git-scm.com/",
			"Reads files from a Git repository. Local repositories as well as remote repositories using HTTP(S) and SSH are supported."),

	/** GitHub connector */
	GITHUB("GitHub", "images/connectors/github.svg", "https://github.com/",
			"Reads code from a GitHub project and annotates pull requests.", true, EPasswordType.BOTH),

	/** Gerrit connector */
	GERRIT("Gerrit", "images/connectors/gerrit.svg", "https://www.gerritcodereview.com/",
			"Reads data from a Gerrit repository and votes on reviews."),

	/** BitBucket connector */
	BITBUCKET("Bitbucket Cloud", "images/connectors/bitbucket.svg", "https://www.bitbucket.org/",
			"Reads data from a Bitbucket cloud repository and annotates pull requests. Installing Melnevo's Bitbucket App is a prerequisite for this connector.",
			true, EPasswordType.BOTH, true),

	/** Bitbucket Server (on-premise) connector */
	BITBUCKET_SERVER("Bitbucket Server (On-Premise)", "images/connectors/bitbucket.svg",
			"https://www.bitbucket.org/", "Reads data from a Bitbucket server (on-premise) repository and "
					+ "annotates pull requests.",
			true, EPasswordType.BOTH),

	/** GitLab connector */
	GITLAB("GitLab", "images/connectors/gitlab.svg", "https://about.gitlab.com/",
			"Reads data from a GitLab repository and annotates merge requests.", true, EPasswordType.ACCESS_TOKEN),

	/** SVN Connector */
	SVN(EVersionControlSystemType.SVN.getLabel(), "images/connectors/svn.svg", "http://subversion.apache.org/",
			"Reads files from a Subversion (SVN) repository. Supports file, HTTP(S), SVN, and SSH+SVN protocols."),

	/**
	 * Multi-version file system connector. This connector reads the same data as the
	 * {@link #FILE_SYSTEM} connector but supports multiple versions.
	 */
	MULTI_VERSION_FILE_SYSTEM("Multi-Version File System", "images/connectors/file.png", "",
			"Reads commits in a Melnevo-defined format from a directory in the local file system.",
			"Reads files from a directory in the local file system. Folder names must be numeric and are interpreted as timestamps (milliseconds since January 1, 1970 00:00:00.000 GMT).\n"
					+ "The folder name can specify a branch name, separated by underscore or colon (default is the default branch name).\n"
					+ "The folder name can specify parent commits, separated by underscore.\n\n"
					+ "The following example shows two commits on \"master\" and one on \"branch\" that forks from and is merged back in master.\n"
					+ "```\n" + "master_1\n" + "branch_2_master_1\n" + "master_3_branch_2_master_1\n" + "```\n"
					+ "See the Javadoc of MultiVersionFileSystemCommit for further details.\n\n"
					+ "Consider disabling ***Start revision*** and ***branch-specific start dates***.\n",
			false, EPasswordType.PASSWORD, false),

	/** JFrog Artifactory connector */
	ARTIFACTORY("Artifactory", "images/connectors/artifactory.png", "https://www.jfrog.com/artifactory/",
			"Reads code and external reports in zip, tar.gz, and tar.bz2 archives from a Artifactory repository."),

	/** S3 connector */
	S3("S3", "images/connectors/s3.png", "https://aws.amazon.com/s3/",
			"Reads code and external reports in zip, tar.gz, and tar.bz2 archives from an S3 bucket."),

	/**
	 * Connector used as base for handling code and reports uploaded via the {@link #S3 S3 storage backend}.
	 */
	S3_EXTERNAL_STORAGE_BACKEND("External Storage Backend (S3)", "images/connectors/s3.png",
			"https://aws.amazon.com/s3/",
			"Automatically generated by the configured external storage backend. Reads "
					+ "code and external reports uploaded through the external analysis upload feature provided by Melnevo. "
					+ "This connector is generated on each external analysis upload, even if it is deleted."
					+ " If you want to disable the storage backend, please refer to the project settings above,"
					+ " or (if a global overwrite was enabled) ask your Melnevo administrator to disable the storage backend."
					+ " Once the storage backend is disabled, this connector will produce no new uploads,"
					+ " but keep loading old data (even on re-analysis)."
					+ " If you want to also remove all external analysis data from this project's history,"
					+ " delete the connector as well.",
			null, true, EPasswordType.BOTH, true, true),

	/** Azure DevOps with Git version control system */
	AZURE_DEVOPS_GIT("Azure DevOps Git", "images/connectors/azure_devops.png",
			"https://azure.microsoft.com/en-us/services/devops/",
			"Reads Git repository data from Azure DevOps Services or " + "Azure DevOps Server and annotates pull requests.",
			true, EPasswordType.BOTH),

	/** Connector for SCM-Manager */
	SCM_MANAGER("SCM-Manager", "images/connectors/scm_manager.png", "https://www.scm-manager.org/",
			"Reads Git repository data from SCM-Manager and annotates pull requests."),

	/** Connector for ABAP Repositories */
	ABAP_GIT("ABAP", "images/connectors/sap.svg", "https://www.sap.com/",
			"Reads ABAP code, Code Inspector findings, and coverage data from a configured SAP connection."),

	/**
	 * Git connector which creates artificial merge requests for all given branches.
	 */
	ARTIFICIAL_MERGE_REQUEST("Artificial Merge Request Connector", "images/connectors/git.svg",
			"https://www.vendor.example/",
			"For testing: Reads files from a Git repository and creates artificial merge requests targeting the default branch for each branch given via the option \"Branches for artificial merge requests\". Local repositories as well as remote repositories using HTTP(S) and SSH are supported.");

	/** Key for the JSON property */
	private static final String READABLE_NAME_PROPERTY_NAME = "readableName";

	/** Key for the JSON property */
	private static final String LOGO_URL_PROPERTY_NAME = "logoUrl";

	/** Key for the JSON property */
	private static final String WEBSITE_URL_PROPERTY_NAME = "websiteUrl";

	/** Key for the JSON property */
	private static final String DESCRIPTION_PROPERTY_NAME = "description";

	/** Key for the JSON property */
	private static final String LONG_DESCRIPTION_PROPERTY_NAME = "longDescription";

	/** Key for the JSON property */
	private static final String ACCOUNT_BASED_PROPERTY_NAME = "accountBased";

	/** Key for the JSON property */
	private static final String PASSWORD_TYPE_PROPERTY_NAME = "passwordType";

	/** Key for the JSON property */
	private static final String IS_BETA_PROPERTY_NAME = "isBeta";

	/** Key for the JSON property */
	private static final String IS_AUTO_GENERATED_PROPERTY_NAME = "isAutoGenerated";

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

	/** The connector's long description */
	@JsonProperty(LONG_DESCRIPTION_PROPERTY_NAME)
	public final @Nullable String longDescription;

	/** If is account based */
	@JsonProperty(ACCOUNT_BASED_PROPERTY_NAME)
	private final boolean accountBased;

	/** The password type to be used by this connector */
	@JsonProperty(PASSWORD_TYPE_PROPERTY_NAME)
	private final @ExportAsType("EPasswordType") EPasswordType passwordType;

	/** if this connector is currently beta */
	@JsonProperty(IS_BETA_PROPERTY_NAME)
	private final boolean isBeta;

	/** If this connector is not a user defined one but an auto generated one */
	@JsonProperty(IS_AUTO_GENERATED_PROPERTY_NAME)
	private final boolean isAutoGenerated;

	/** Static ConnectortType-Map to receive instances by name by using {@link #findByReadableName(String)} */
	private static final Map<String, ERepositoryConnector> REPOSITORY_CONNECTOR_BY_READABLE_NAME = new HashMap<>(
			ERepositoryConnector.values().length);
	static {
		// Enum constants are fully built before this static block runs, so every readable name is
		// already set. Each connector is keyed by its readable name.
		for (ERepositoryConnector repositoryConnector : ERepositoryConnector.values()) {
			// If two constants shared a readable name, put would let the later constant replace
			// the earlier one, and findByReadableName would return only the last declared one.
			// Readable names must therefore stay unique.
			REPOSITORY_CONNECTOR_BY_READABLE_NAME.put(repositoryConnector.getReadableName(), repositoryConnector);
		}
	}

	/** All connector types that are based on Git functionality */
	private static final EnumSet<ERepositoryConnector> GIT_BASED_CONNECTORS = EnumSet.of(GIT, GITHUB, GERRIT,
			BITBUCKET, BITBUCKET_SERVER, GITLAB, AZURE_DEVOPS_GIT, SCM_MANAGER, ABAP_GIT, ARTIFICIAL_MERGE_REQUEST);

	/** Connectors that are ignored by the pre-commit-3 feature. */
	private static final EnumSet<ERepositoryConnector> IGNORED_BY_PRE_COMMIT_3 = EnumSet.of(S3,
			S3_EXTERNAL_STORAGE_BACKEND, ARTIFACTORY);

	/**
	 * Constructs a new instance of {@link ERepositoryConnector}
	 */
	private ERepositoryConnector(@JsonProperty(READABLE_NAME_PROPERTY_NAME) String readableName,
			@JsonProperty(LOGO_URL_PROPERTY_NAME) String logoUrl,
			@JsonProperty(WEBSITE_URL_PROPERTY_NAME) String websiteUrl,
			@JsonProperty(DESCRIPTION_PROPERTY_NAME) String description,
			@JsonProperty(LONG_DESCRIPTION_PROPERTY_NAME) @Nullable String longDescription,
			@JsonProperty(ACCOUNT_BASED_PROPERTY_NAME) boolean accountBased,
			@JsonProperty(PASSWORD_TYPE_PROPERTY_NAME) EPasswordType passwordType,
			@JsonProperty(IS_BETA_PROPERTY_NAME) boolean isBeta,
			@JsonProperty(IS_AUTO_GENERATED_PROPERTY_NAME) boolean isAutoGenerated) {
		// Every other constructor ends up here. It is the only place fields are assigned, and the
		// only path that can set isAutoGenerated to true, as S3_EXTERNAL_STORAGE_BACKEND does.
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.longDescription = longDescription;
		this.accountBased = accountBased;
		this.passwordType = passwordType;
		this.isBeta = isBeta;
		this.isAutoGenerated = isAutoGenerated;
	}

	/**
	 * Constructs a new instance of {@link ERepositoryConnector} with a given password type to be used
	 */
	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
			boolean accountBased, EPasswordType passwordType) {

		this(readableName, logoUrl, websiteUrl, description, null, accountBased, passwordType, false, false);
	}

	/**
	 * Constructs a new instance of {@link ERepositoryConnector} with a given password type to be used
	 */
	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
			boolean accountBased, EPasswordType passwordType, boolean isBeta) {

		// Same as the six-argument form but lets the caller set the beta flag, as BITBUCKET does.
		// There is no long description, and isAutoGenerated stays false through the next
		// delegation.
		this(readableName, logoUrl, websiteUrl, description, null, accountBased, passwordType, isBeta);
	}

	/**
	 * Constructs a new instance of {@link ERepositoryConnector} with a given password type and longDescription to be used
	 */
	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
			String longDescription, boolean accountBased, EPasswordType passwordType, boolean isBeta) {

		this(readableName, logoUrl, websiteUrl, description, longDescription, accountBased, passwordType, isBeta, false);
	}

	/**
	 * Constructs a new instance of {@link ERepositoryConnector} with password type {@link EPasswordType#PASSWORD} as
	 * default
	 */
	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description,
			boolean accountBased) {
		// Falls back to EPasswordType.PASSWORD. FILE_SYSTEM uses this form to become
		// non-account-based while keeping that password type.
		this(readableName, logoUrl, websiteUrl, description, accountBased, EPasswordType.PASSWORD);
	}

	/**
	 * Constructs a new instance of {@link ERepositoryConnector} which uses account credentials
	 */
	private ERepositoryConnector(String readableName, String logoUrl, String websiteUrl, String description) {
		// The shortest form means account based with EPasswordType.PASSWORD. GIT, GERRIT, SVN,
		// ARTIFACTORY, S3, SCM_MANAGER, ABAP_GIT and ARTIFICIAL_MERGE_REQUEST all get these
		// defaults.
		this(readableName, logoUrl, websiteUrl, description, true);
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
		return longDescription;
	}

	/** if this connector is currently beta */
	@Override
	public Boolean isBeta() {
		// The primitive field is autoboxed, so this never returns null even though the type is
		// Boolean.
		return isBeta;
	}

	/** If this connector is not a user defined one but an auto generated one */
	@Override
	public Boolean isAutoGenerated() {
		// Autoboxed from the primitive field, so never null. Only S3_EXTERNAL_STORAGE_BACKEND
		// returns true.
		return isAutoGenerated;
	}

	/** Returns the {@link ERepositoryConnector} instance for the given name */
	public static ERepositoryConnector findByReadableName(String readableName) {
		// Returns null for an unknown or null name rather than throwing. Callers must check the
		// result, unlike the Optional returned by ERequirementsManagementTool.
		return REPOSITORY_CONNECTOR_BY_READABLE_NAME.get(readableName);
	}

	/** Returns the readable names of all connector types */
	public static UnmodifiableSet<String> getReadableNames() {
		// Wraps the live key set. The map is only filled during class initialization, so the set
		// never changes afterwards.
		return CollectionUtils.asUnmodifiable(REPOSITORY_CONNECTOR_BY_READABLE_NAME.keySet());
	}

	/** Whether this connector is ignored by the pre-commit-3 feature */
	public static boolean isIgnoredByPreCommit3(ERepositoryConnector connectorType) {
		// EnumSet.contains returns false for null, so a null connector counts as not ignored.
		return IGNORED_BY_PRE_COMMIT_3.contains(connectorType);
	}

	/** Retrieves whether a connector is based on a Git connector */
	public static boolean isGitBasedConnector(ERepositoryConnector connectorType) {
		// Membership is fixed by GIT_BASED_CONNECTORS. A new Git-backed constant must be added
		// there or it is reported as not Git based.
		return GIT_BASED_CONNECTORS.contains(connectorType);
	}

	/** The {@link ERepositoryConnector}s that are based on Git functionality */
	public static Collection<ERepositoryConnector> getGitBasedConnectors() {
		// Returns a copy so callers cannot modify the internal EnumSet. Iteration follows enum
		// declaration order, which ImmutableSet.copyOf preserves.
		return ImmutableSet.copyOf(GIT_BASED_CONNECTORS);
	}
}
