package com.melnevo.index.repository.git;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor of the connector to a Git repository, and base of the descriptors of the hosting platforms. The Git
 * connector's account names the repository: its URI is the repository's URL (a local path, a <code>file://</code>
 * or an HTTP(S) URL), its user name and password (or access token) authenticate HTTP(S) fetches. A descriptor of a
 * hosting platform knows how the platform links to a commit, alone and within a merge request; those templates hold
 * the placeholders the UI fills.
 */
@ConnectorDescriptor
public class GitRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

	/** Name of the account option. */
	public static final String ACCOUNT_OPTION = "Account";

	/** Matches a (possibly abbreviated) commit name. */
	private static final Pattern COMMIT_NAME_PATTERN = Pattern.compile("[0-9a-fA-F]{7,40}");

	/** The template of links to a commit on the platform (null if the platform is unknown). */
	protected @Nullable String commitLinkTemplate;

	/** The template of links to a commit within a merge request on the platform (null if unknown). */
	protected @Nullable String commitInMergeRequestLinkTemplate;

	/** The account (for the Git connector: the repository's URL and credentials). */
	@ConfigExposed(name = ACCOUNT_OPTION, description = "The account: its URI is the repository's (or the platform's) URL, its user name and password (or access token) are used to fetch it.")
	protected AccountCredentials account;

	/** The name of the default branch. */
	@ConfigExposed(name = "Default branch name", description = "The name of the repository's default branch.")
	protected String defaultBranch = "master";

	/** The credentials of the account, resolved on initialization (null without account). */
	protected @Nullable ExternalCredentials credentials;

	/** Constructor of the Git connector. */
	public GitRepositoryConnectorDescriptor() {
		this(ERepositoryConnector.GIT, "master");
		autoExpose();
	}

	/** Constructor. */
	protected GitRepositoryConnectorDescriptor(ERepositoryConnector connectorType, String defaultBranchName) {
		super(connectorType, defaultBranchName);
		defaultBranch = defaultBranchName;
	}

	/** @see #commitLinkTemplate */
	public @Nullable String getCommitLinkTemplate() {
		return commitLinkTemplate;
	}

	/** @see #commitInMergeRequestLinkTemplate */
	public @Nullable String getCommitInMergeRequestLinkTemplate() {
		return commitInMergeRequestLinkTemplate;
	}

	/** Returns the name of the account (null if none is configured). */
	public @Nullable String getAccountName() {
		return account == null ? null : account.getAccountIdentifier();
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchName() {
		return defaultBranch;
	}

	/** Whether the change refs of a code review platform are analyzed as branches. */
	public boolean isWithChangeRefs() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected void initInternal(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.initInternal(context);
		if (account == null) {
			return;
		}
		try {
			credentials = context.getExternalCredentialsProvider().getExternalCredentials(getAccountName());
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Unable to load account: " + getAccountName(), e);
		}
		if (credentials == null) {
			throw new ProjectConfigurationException("No such account: " + getAccountName());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		if (StringUtils.isEmpty(getRepositoryUrl())) {
			throw new ConnectorValidationException("Please choose an account with the repository's URL.");
		}
	}

	/** Returns the URL of the repository: for the Git connector, the URI of its account. */
	@Override
	public String getRepositoryUrl() {
		return credentials == null ? null : credentials.uri;
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return GitChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return GitContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateRevision(String revision) {
		return COMMIT_NAME_PATTERN.matcher(revision).matches();
	}

	/** Creates the indexes of the repository: besides those of all repositories its branch labels and heads. */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		proxy.createProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		proxy.createProjectIndex((Class<? extends IProjectIndexWithDynamicName>) (Class) GitBranchPointerIndex.class,
				GitBranchPointerIndex.createIndexName(repositoryIdentifier));
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		trigger.addBlockParameter(GitRepositoryConnector.REPOSITORY_URL_PARAMETER, getRepositoryUrl());
		trigger.addBlockParameter(GitRepositoryConnector.CHANGE_REFS_PARAMETER, Boolean.toString(isWithChangeRefs()));
		if (account != null) {
			trigger.addBlockParameter("account-identifier", getAccountName());
		}
		trigger.renameIndex(GitRepositoryInfoIndex.INDEX_NAME, GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		trigger.renameIndex(GitBranchPointerIndex.INDEX_NAME, GitBranchPointerIndex.createIndexName(repositoryIdentifier));
	}

	/** Returns the parameters of a connector to the repository, as the triggers get them. */
	public RepositoryConnectorBaseParameterStep createBaseParameters() {
		return RepositoryConnectorBaseParameterStep.builder(repositoryIdentifier, getDefaultBranchName())
				.withCodePattern(new IncludeExcludeAntPatternSupport(includePatterns, excludePatterns))
				.withTestCodePattern(new IncludeExcludeAntPatternSupport(testCodeIncludePatterns, testCodeExcludePatterns))
				.withBranchPattern(branchIncludePatterns, branchExcludePatterns).withBranchingEnabled(branchingEnabled)
				.withStartRevision(startRevision).withEndRevision(endRevision).withPathSuffix(pathSuffix)
				.withPollingIntervalSeconds(pollingIntervalSeconds).build();
	}
}
