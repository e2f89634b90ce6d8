package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configures a connection to a Git repository ({@link GitRepositoryConnection}): the repository's URL, the account
 * for fetching it, and the indexes the connection keeps its labels and branch heads in. In a trigger the fields are
 * the step's parameters and indexes; the debug services build it from the connector's descriptor.
 */
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Parameter of the repository's URL. */
	public static final String REPOSITORY_URL_PARAMETER = "repository-url";

	/** Parameter whether the change refs of a code review platform are analyzed. */
	public static final String CHANGE_REFS_PARAMETER = "change-refs";

	/** The URL of the repository (local path, <code>file://</code> or HTTP(S)). */
	@StepParameter(REPOSITORY_URL_PARAMETER)
	protected String repositoryUrl;

	/** Whether the change refs of a code review platform are analyzed as branches. */
	@StepParameter(value = CHANGE_REFS_PARAMETER, optional = true)
	protected boolean withChangeRefs;

	/** The branch labels of the commits. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = GitRepositoryInfoIndex.INDEX_NAME)
	protected GitRepositoryInfoIndex gitInfoIndex;

	/** The server options. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	protected ServerOptionIndex serverOptionIndex;

	/** The access tokens of the platforms' apps. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	protected AccessTokenIndex accessTokenIndex;

	/** Receives the rollbacks of rewritten branches. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected PostponedRollbackIndex postponedRollbackIndex;

	/** The branching layer of the branch pointers. */
	@BranchingLayerAccess(value = GitBranchPointerIndex.class, indexName = GitBranchPointerIndex.INDEX_NAME)
	protected IBranchingLayer branchPointerLayer;

	/** Constructor for triggers, which set the fields. */
	public GitRepositoryConnector() {
		// fields are injected
	}

	/** Constructor from the connector's descriptor. */
	public GitRepositoryConnector(GitRepositoryConnectorDescriptor descriptor, GitRepositoryInfoIndex gitInfoIndex,
			ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex,
			PostponedRollbackIndex postponedRollbackIndex, IBranchingLayer branchPointerLayer) {
		this.baseParameters = descriptor.createBaseParameters();
		this.repositoryUrl = descriptor.getRepositoryUrl();
		this.accountIdentifier = descriptor.getAccountName();
		this.withChangeRefs = descriptor.isWithChangeRefs();
		this.gitInfoIndex = gitInfoIndex;
		this.serverOptionIndex = serverOptionIndex;
		this.accessTokenIndex = accessTokenIndex;
		this.postponedRollbackIndex = postponedRollbackIndex;
		this.branchPointerLayer = branchPointerLayer;
	}

	/** Creates the connection. */
	public IRepositoryConnection createConnection(IProfilingMonitor monitor) throws RepositoryException {
		return new GitRepositoryConnection(getBaseParameters(), repositoryUrl, getCredentialsProvider(),
				withChangeRefs, gitInfoIndex, serverOptionIndex, postponedRollbackIndex, branchPointerLayer);
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor monitor, ICancelable cancelable)
			throws RepositoryException {
		return createConnection(monitor);
	}

	/** Returns the credentials for fetching: those of the account, if one is configured. */
	protected @Nullable CredentialsProvider getCredentialsProvider() throws RepositoryException {
		if (StringUtils.isEmpty(accountIdentifier)) {
			return null;
		}
		ExternalCredentials credentials = getExternalCredentials();
		return new UsernamePasswordCredentialsProvider(StringUtils.emptyIfNull(credentials.username),
				StringUtils.emptyIfNull(credentials.password));
	}
}
