/*
 * Exposes an admin-only GET endpoint that rebuilds the git connector for one configured repository
 * of a project and returns its commits, branch mappings, labeled branch heads and default branch
 * as pretty-printed JSON bytes. getGitInformation first stores the requested id in the
 * repositoryId field. The index-opening helpers, the connector lookup and the commit-tree lookup
 * all read that field, so it must be set before any of them runs. The request keeps only git-based
 * connector configurations, loads the descriptor whose repository identifier matches, and builds a
 * host-specific connector from it. It then opens a connection and collects the commits at or after
 * the connection's start timestamp, with their parents and branch names. It hands those commits
 * and a branch labeler to GitDebugInformation, and closes the connection at the end.
 */
package com.melnevo.service.debug;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnector;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnector;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnector;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnector;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnector;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.labeling.GitDebugInformation;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;
import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnector;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnectorDescriptor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Provides all git repository information regarding one connector for debugging labeling problems easily.
 */
@Path("api/projects/{project}/debug/git-information")
public class DebugGitInformationDumpService extends ApiBase {
	/**
	 * Repository identifier of the current request, shared state between getGitInformation and
	 * every helper that names an index or finds the connector.
	 */
	private String repositoryId;

	/**
	 * @param repositoryId the configured repository identifier of the connector
	 */
	@GET
	@Path("{repositoryId}")
	@Operation(summary = "Get git information", description = "Returns all git repository information regarding one " +
			"connector for debugging labeling problems easily.", tags = "Debugging", responses = {
			@ApiResponse(responseCode = "404", description = "The given connector is not a valid connector.")})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(jakarta.ws.rs.core.MediaType.APPLICATION_JSON)
	public byte[] getGitInformation(
			@Parameter(description = "The id of the repository") @PathParam("repositoryId") String repositoryId)
			throws StorageException {
		// Must come first: openGitInfoIndex, buildRepositoryConnector,
		// getGitRepositoryConnectorDescriptor and resolveParentsAndBranchNames read this field
		// instead of taking the id as an argument.
		this.repositoryId = repositoryId;

		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration =
				metaIndex.getValue(ProjectConfiguration.class);
		// Readable names of all git-based connector kinds, compared with each configuration's type
		// string. A configuration of any other kind is dropped here, so asking for its id ends in
		// the "Could not find connector" bad request.
		Set<String> gitConnectorNames = Arrays.stream(ERepositoryConnector.values())
				.filter(ERepositoryConnector::isGitBasedConnector)
				.map(ERepositoryConnector::getReadableName)
				.collect(Collectors.toSet());

		List<ConnectorConfiguration> connectors =
				CollectionUtils.filter(projectConfiguration.getConnectors(), config -> gitConnectorNames
						.contains(config.getType()));

		// ProjectConfigurationException, RepositoryException and SolmeRioException become a bad
		// request. StorageException and the BadRequestException from the lookup propagate
		// unchanged.
		try {
			// The git info index is named after the repository id. The postponed-rollback index is
			// project-wide and the access-token index is global.
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
			PostponedRollbackIndex postponedRollbackIndex = openPostponedRollbackIndex();
			AccessTokenIndex accessTokenIndex = openAccessTokenIndex();

			// Throws BadRequestException if no git connector has the requested id, or if the
			// loaded descriptor is not a git descriptor.
			GitRepositoryConnectorDescriptor gitRepositoryConnectorDescriptor =
					getGitRepositoryConnectorDescriptor(connectors);

			GitRepositoryConnector connector =
					buildRepositoryConnector(gitInfoIndex, gitRepositoryConnectorDescriptor, accessTokenIndex,
							postponedRollbackIndex);
			// The credentials index is assigned on the connector after construction and before
			// createConnection is called.
			connector.externalCredentialsIndex = this.openGlobalIndex(ExternalCredentialsIndex.class);
			GitRepositoryConnection connection = getGitRepositoryConnection(connector);
			// The finally closes the connection whether serialization succeeds or any commit,
			// labeler or index read throws.
			try {
				GitMainRepository repository = connection.getMainRepository();

				// Commits and labeler both read from the same open connection and main repository.
				ArrayList<TestCommitGraphNode> sortedCommits = getCommitsFromRepository(connection, repository);
				PathBuildingBranchLabeler labeler = getPathBuildingBranchLabeler(gitInfoIndex, connection, repository);
				GitDebugInformation debugInformation = gitDebugInformation(gitInfoIndex, connector, sortedCommits, labeler);

				// The debug object is serialized to pretty-printed JSON text and returned as raw
				// bytes, matching the JSON media type declared above.
				return StringUtils.stringToBytes(JsonUtils.serializeToJSONPrettyPrinted(debugInformation));
			} finally {
				connection.close();
			}
		} catch (ProjectConfigurationException | RepositoryException | SolmeRioException e) {
			// The cause is kept, and the message names the repository id that failed to load.
			throw new BadRequestException("Could not load connector " + repositoryId, e);
		}
	}

	/**
	 * Chooses the connector class from the descriptor's runtime type, testing GitLab, GitHub,
	 * Bitbucket Server, Bitbucket Cloud, SCM-Manager and Azure DevOps in that order. Any other git
	 * descriptor falls back to the plain GitRepositoryConnector. Every variant receives the same
	 * branch-pointer branching layer for this repository id and a server option index, and only
	 * the GitHub variant also gets the installation index.
	 */
	@Nonnull
	private GitRepositoryConnector buildRepositoryConnector(GitRepositoryInfoIndex gitInfoIndex,
															GitRepositoryConnectorDescriptor repositoryConnectorDescriptor,
															AccessTokenIndex accessTokenIndex,
															PostponedRollbackIndex postponedRollbackIndex) throws StorageException {
		// Layer name comes from the repositoryId field, so each repository has its own
		// branch-pointer layer.
		IBranchingLayer branchPointerIndexBranchingLayer =
				this.openBranchingLayerInProject(GitBranchPointerIndex.createIndexName(repositoryId),
						GitBranchPointerIndex.class);
		if (repositoryConnectorDescriptor instanceof GitLabRepositoryConnectorDescriptor) {
			return new GitLabRepositoryConnector((GitLabRepositoryConnectorDescriptor) repositoryConnectorDescriptor,
					gitInfoIndex, openGlobalIndex(ServerOptionIndex.class), accessTokenIndex,
					postponedRollbackIndex, branchPointerIndexBranchingLayer);
		}

		if (repositoryConnectorDescriptor instanceof GitHubRepositoryConnectorDescriptor) {
			return new GitHubRepositoryConnector((GitHubRepositoryConnectorDescriptor) repositoryConnectorDescriptor,
					gitInfoIndex, openGlobalIndex(ServerOptionIndex.class),
					openGlobalIndex(GitHubInstallationIndex.class), accessTokenIndex,
					postponedRollbackIndex, branchPointerIndexBranchingLayer);
		}

		if (repositoryConnectorDescriptor instanceof BitbucketServerRepositoryConnectorDescriptor) {
			return new BitbucketServerRepositoryConnector(
					(BitbucketServerRepositoryConnectorDescriptor) repositoryConnectorDescriptor, gitInfoIndex,
					openGlobalIndex(ServerOptionIndex.class), accessTokenIndex,
					postponedRollbackIndex, branchPointerIndexBranchingLayer);
		}

		if (repositoryConnectorDescriptor instanceof BitbucketCloudRepositoryConnectorDescriptor) {
			return new BitbucketCloudRepositoryConnector(
					(BitbucketCloudRepositoryConnectorDescriptor) repositoryConnectorDescriptor, gitInfoIndex,
					openGlobalIndex(ServerOptionIndex.class), accessTokenIndex,
					postponedRollbackIndex, branchPointerIndexBranchingLayer);
		}

		if (repositoryConnectorDescriptor instanceof ScmManagerRepositoryConnectorDescriptor) {
			return new ScmManagerRepositoryConnector((ScmManagerRepositoryConnectorDescriptor) repositoryConnectorDescriptor,
					gitInfoIndex, openGlobalIndex(ServerOptionIndex.class), accessTokenIndex,
					postponedRollbackIndex, branchPointerIndexBranchingLayer);
		}

		if (repositoryConnectorDescriptor instanceof AzureDevOpsGitRepositoryConnectorDescriptor) {
			return new AzureDevOpsGitRepositoryConnector(
					(AzureDevOpsGitRepositoryConnectorDescriptor) repositoryConnectorDescriptor, gitInfoIndex,
					openGlobalIndex(ServerOptionIndex.class), accessTokenIndex,
					postponedRollbackIndex, branchPointerIndexBranchingLayer);
		}

		// Fallback for git descriptors of none of the listed host types.
		return new GitRepositoryConnector(repositoryConnectorDescriptor, gitInfoIndex,
				openGlobalIndex(ServerOptionIndex.class), accessTokenIndex, postponedRollbackIndex,
				branchPointerIndexBranchingLayer);
	}

	/**
	 * Opens the connection with a profiling monitor whose start and stop callbacks discard every
	 * section name, and casts the result to the git connection type.
	 */
	private static GitRepositoryConnection getGitRepositoryConnection(GitRepositoryConnector connector) throws RepositoryException {
		return (GitRepositoryConnection) connector.createConnection(new IProfilingMonitor() {
			public void stopProfiling(String sectionName) {
			}

			public void startProfiling(String sectionName) {
			}
		});
	}

	/**
	 * Picks the first git connector whose "Repository identifier" option equals the requested id,
	 * so with duplicate ids the first configured one wins. If none matches, a BadRequestException
	 * names the id. The match is loaded into a descriptor using a context that carries the current
	 * user's name, the index layer, the external credentials index and the OTHER reason. A result
	 * that is not a git descriptor is also rejected as a bad request.
	 */
	private GitRepositoryConnectorDescriptor getGitRepositoryConnectorDescriptor(List<ConnectorConfiguration> connectors) throws BadRequestException, StorageException, ProjectConfigurationException {
		ConnectorConfiguration connectorInfo =
				connectors.stream().filter(connector -> connector.getOptionValue("Repository identifier")
								.equals(repositoryId)).findFirst()
						.orElseThrow(() -> new BadRequestException("Could not find connector with name " + repositoryId));
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();

		ConfigurationInitializationContext context =
				new ConfigurationInitializationContext(Optional.of(getUser().getUsername()), getIndexLayer(),
						(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class), ConfigurationInitializationContext.EInitializationReason.OTHER);

		// Loading uses the service's internal id along with the configuration and context built
		// above.
		ConnectorDescriptorBase loadedConnector =
				ConnectorUtils.loadConnector(connectorInfo, context, serviceInfo.getInternalId());
		if (!(loadedConnector instanceof GitRepositoryConnectorDescriptor)) {
			throw new BadRequestException("Connector with id " + repositoryId + " is not a git connector!");
		}

		return (GitRepositoryConnectorDescriptor) loadedConnector;
	}

	/**
	 * The branch-names-by-commit map is read twice: once passed directly, and once to build the
	 * commit graph. The second map argument is empty, and the branch prioritizer and the
	 * included-or-default-branch predicate come from the connection.
	 */
	private static PathBuildingBranchLabeler getPathBuildingBranchLabeler(GitRepositoryInfoIndex gitInfoIndex, GitRepositoryConnection connection, GitMainRepository repository) throws StorageException, RepositoryException {
		return new PathBuildingBranchLabeler(gitInfoIndex.getBranchNamesByCommitName(), Collections.emptyMap(),
				connection.buildCommitGraph(gitInfoIndex.getBranchNamesByCommitName()), connection.getBranchPrioritizer(),
				connection::isBranchNameIncludedOrDefaultBranch, repository);
	}

	/**
	 * Bundles the sorted commits, the index's commit-to-branch map as a pair list, the labeler's
	 * branch heads and the connector's default branch name.
	 */
	private static GitDebugInformation gitDebugInformation(GitRepositoryInfoIndex gitInfoIndex, GitRepositoryConnector connector, ArrayList<TestCommitGraphNode> sortedCommits, PathBuildingBranchLabeler labeler) throws StorageException, RepositoryException {
		return new GitDebugInformation(sortedCommits,
				new PairList(gitInfoIndex.getBranchNamesByCommitName()),
				new PairList<>(labeler.extractBranchesWithHeadCommit()),
				connector.getBaseParameters().getDefaultBranchName());
	}

	/**
	 * Makes one node per commit at or after the connection's start timestamp, keyed by commit
	 * name. It then links parents and branch names in a second pass and returns the nodes sorted
	 * by TestCommitGraphNode's own ordering. A repeated commit name overwrites the earlier node.
	 */
	private ArrayList<TestCommitGraphNode> getCommitsFromRepository(GitRepositoryConnection connection, GitMainRepository repository) throws RepositoryException, StorageException {
		Map<String, TestCommitGraphNode> idToCommitGraphNode = new HashMap<>();

		for (RevCommit revCommit : repository.getAllCommits()) {
			// getCommitTime is in seconds, so it is scaled to milliseconds before comparing. With
			// 1,700,000,000 seconds the product is 1,700,000,000,000, which only fits because of
			// the long literal; int arithmetic would overflow.
			if (revCommit.getCommitTime() * 1000L < connection.getStartTimestamp()) {
				continue;
			}

			// The node keeps the commit time in seconds, unscaled.
			TestCommitGraphNode testCommit = new TestCommitGraphNode(revCommit.getName(), revCommit.getFullMessage()
					, revCommit.getCommitTime());
			idToCommitGraphNode.put(testCommit.getName(), testCommit);
		}

		// Runs only after every node exists, so a parent is found no matter where it appears in
		// the commit iteration.
		resolveParentsAndBranchNames(connection, repository, idToCommitGraphNode);

		ArrayList<TestCommitGraphNode> commits = new ArrayList<>(idToCommitGraphNode.values());
		// The HashMap values have no defined order, so this sort fixes the output order.
		Collections.sort(commits);
		return commits;
	}

	/**
	 * Maps each revision in the repository's commit tree to its branch name. Collectors.toMap
	 * throws IllegalStateException if two tree nodes share a revision. It then walks the commits
	 * again and attaches parent nodes and branch names to the nodes made in the first pass.
	 */
	private void resolveParentsAndBranchNames(GitRepositoryConnection connection, GitMainRepository repository,
											  Map<String, TestCommitGraphNode> idToCommitGraphNode) throws RepositoryException, StorageException {
		CommitTreeIndex commitTree = openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repositoryId), null);
		Map<String, String> commitNameToBranchMapping = commitTree.loadTree()
				.getAllNodes().stream()
				.collect(Collectors.toMap(node -> node.getRevision().getRevision(), node -> node.getRevision()
						.getBranchName()));

		for (RevCommit revCommit : repository.getAllCommits()) {
			// Same time filter as the first pass, so only commits that received a node there are
			// looked up.
			if (revCommit.getCommitTime() * 1000L < connection.getStartTimestamp()) {
				continue;
			}

			TestCommitGraphNode commitNode = idToCommitGraphNode.get(revCommit.getName());
			for (RevCommit parent : revCommit.getParents()) {
				TestCommitGraphNode parentNode = idToCommitGraphNode.get(parent.getName());
				// Parents older than the start timestamp have no node and are skipped, so the
				// oldest kept commits end up with no parents.
				if (parentNode != null) {
					commitNode.addParent(parentNode);
				}
			}

			// Gets null when the commit tree has no entry for this commit.
			commitNode.setBranchName(commitNameToBranchMapping.get(commitNode.getName()));
		}
	}

	/**
	 * Index name derived from the repositoryId field, which must already be set.
	 */
	private GitRepositoryInfoIndex openGitInfoIndex() throws StorageException {
		return openProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(repositoryId), null);
	}

	private PostponedRollbackIndex openPostponedRollbackIndex() throws StorageException {
		return openProjectIndex(PostponedRollbackIndex.class, null);
	}

	private AccessTokenIndex openAccessTokenIndex() throws StorageException {
		return openGlobalIndex(AccessTokenIndex.class);
	}

}
