/*
 * Builds a project configuration for one GitHub repository, stores it, and then sets up the
 * project's permissions. createProject first assembles the configuration: it rejects an id already
 * in the project index, adds a repository connector with default options and the caller's voting
 * and comment settings, adds an issue connector when the repository has issues enabled, and sets a
 * commit granularity. It validates the configuration unless skipValidation is set and hands it to
 * ProjectCreator. setProjectPermissions runs only after the project is stored, because it resolves
 * the project by id. The index layer, permissions service, OAuth token and username are fixed at
 * construction and shared by every step.
 */
package com.melnevo.service.github;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubPermissionUtils;
import com.melnevo.core.authenticate.github.GitHubRequestClient;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Collaborator;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.index.configuration.IncludeExcludePatterns;
import com.melnevo.service.project.ProjectServiceUtils;
import com.melnevo.service.project.analysis_profile.AnalysisProfileToIncludeExcludePatternsService;

import jakarta.ws.rs.BadRequestException;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionModifier;
import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates a Melnevo project for one GitHub repository: a GitHub repository connector, an issue
 * connector when the repository has issues enabled, a fixed commit granularity, and default
 * permissions.
 */
public class GitHubProjectCreator {

	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Number of weeks subtracted from today to form the connector's "Start revision" date in
	 * setDefaultConnectorValues.
	 */
	private static final int DEFAULT_ANALYSIS_HISTORY_IN_WEEKS = 1;

	private final IndexLayer indexLayer;

	private final ServicePermissions permissions;

	/**
	 * Used twice: an empty token value skips the whole collaborator and group setup, and a
	 * non-empty one authenticates the request that loads collaborators.
	 */
	private final OAuthTokenIndex.OAuthToken oAuthAccessToken;

	private final ProjectCreator projectCreator;

	/**
	 * Passed to ProjectCreator and to configuration validation.
	 * createPermissionModifierForUserName also uses it to look up the stored user whose
	 * permissions build the group modifier.
	 */
	private final String username;

	/** Disabled for production. Enabled by the test constructor, where no validation against the index layer is wanted. */
	private final boolean skipValidation;

	/**
	 * Takes everything from the service info, so the creator acts for the user of the current
	 * service call; skipValidation stays false, so both ProjectCreator and
	 * buildProjectConfiguration validate.
	 */
	public GitHubProjectCreator(IMelnevoServiceInfo serviceInfo, OAuthTokenIndex.OAuthToken accessToken) {
		this.indexLayer = serviceInfo.getIndexLayer();
		this.permissions = serviceInfo.getPermissions();
		this.oAuthAccessToken = accessToken;
		this.username = serviceInfo.getUser().getUsername();
		// The creator is tied to this user and to the PROJECT_CREATION initialization reason for
		// every project it creates.
		this.projectCreator = new ProjectCreator(indexLayer, Optional.of(username),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		this.skipValidation = false;
	}

	/**
	 * Takes a prepared ProjectCreator instead of building one and sets skipValidation, so neither
	 * buildProjectConfiguration nor ProjectCreator validates against the index layer.
	 */
	@VisibleForTesting
	public GitHubProjectCreator(IndexLayer indexLayer, ServicePermissions permissions,
			OAuthTokenIndex.OAuthToken oAuthAccessToken, ProjectCreator projectCreator, String username) {
		this.indexLayer = indexLayer;
		this.permissions = permissions;
		this.oAuthAccessToken = oAuthAccessToken;
		this.username = username;
		this.projectCreator = projectCreator;
		this.skipValidation = true;
	}

	public PublicProjectId createProject(InstallationRepository gitHubRepository,
			GitHubRepositoryIdentifier repositoryIdentifier, GitHubRepositorySettingsDescription settings)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// A null collaborator list makes setProjectPermissions load the collaborators from GitHub
		// when the MELNEVO_IO_MODE toggle is on.
		return createProject(gitHubRepository, repositoryIdentifier, settings, null);
	}

	public PublicProjectId createProject(InstallationRepository gitHubRepository,
			GitHubRepositoryIdentifier repositoryIdentifier, GitHubRepositorySettingsDescription settings,
			List<Collaborator> collaborators)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// Fails with BadRequestException before anything is stored if the project id is already
		// taken.
		ProjectConfiguration projectConfiguration = buildProjectConfiguration(gitHubRepository, repositoryIdentifier,
				settings);
		// The validation flag is the inverse of skipValidation, so production instances validate
		// again inside ProjectCreator.
		projectCreator.createProject(projectConfiguration, !skipValidation, true);

		// Must follow creation, since setProjectPermissions resolves the project through the index
		// layer by its primary id.
		setProjectPermissions(projectConfiguration, collaborators);
		return projectConfiguration.getPrimaryPublicId();
	}

	/** Sets the default project permissions for the GitHub collaborators. If no collaborators are specified it
	 * tries to fetch the collaborators from the GitHub API. */
	public void setProjectPermissions(ProjectConfiguration projectConfiguration,
			List<Collaborator> collaborators) throws StorageException {
		PublicProjectId projectId = projectConfiguration.getPrimaryPublicId();
		ProjectInfo projectInfo = indexLayer.resolveProject(projectId);
		PermissionModifier permissionModifier = permissions.createPermissionModifier();

		// assign current user as a Project Admin to be able to change permissions
		permissionModifier.makeCurrentUserProjectAdmin(projectInfo);
		// Everything after this point runs only in Melnevo.io mode with a non-empty token. In
		// every other case the current user keeps the Project Admin role granted above.
		if (EFeatureToggle.MELNEVO_IO_MODE.isEnabled() && !StringUtils.isEmpty(oAuthAccessToken.getToken())) {
			// Reads the repository name from the single GitHub repository connector that
			// buildProjectConfiguration added. The same name is used to query collaborators and
			// the repository's visibility.
			String githubRepoName = GitHubUtils.getSingleGithubConnector(projectConfiguration).get().getOptionValue("Repository name");
			// The group for the first Melnevo.io role, named "<projectId>-<role name>", marks
			// whether the default groups already exist. Those groups are created with a modifier
			// built from the permissions of the stored user named username.
			if (indexLayer.openGlobalIndex(UserGroupIndex.class).getValue(
					StringUtils.addSuffix(projectId.toString(), "-",
							DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES[0].getReadableName())) == null) {
				// The modifier carries the stored user's own permissions rather than those of the
				// service's permissions object. The groups are created only when the first role's
				// group is missing.
				createDefaultMelnevoIOProjectGroups(projectId, createPermissionModifierForUserName());
			}

			List<GitHubApplicationDescription> gitHubApplicationDescriptions = GitHubUtils.loadAllConfiguredApplications(
					indexLayer.openGlobalIndex(ServerOptionIndex.class));
			// Only one configured GitHub application is expected, and its server URL becomes the
			// API host for both GitHub calls below. The assert is checked only when the JVM runs
			// with assertions enabled.
			assert gitHubApplicationDescriptions.size() == 1;
			String hostname = gitHubApplicationDescriptions.get(0).serverUrl;

			if (collaborators == null) {
				try {
					// Blocks on the returned future with get(). If the call fails, the error is
					// logged and the collaborators variable keeps its previous value.
					collaborators = new GitHubRequestClient(oAuthAccessToken.getToken(), hostname)
							.getCollaborators(githubRepoName).get();
				} catch (IOException | InterruptedException | ExecutionException ex) {
					LOGGER.error("Failed to load collaborators of repository " + projectId + " from GitHub.");
				}
			}
			GitHubPermissionUtils
					.assignProjectPermissionsToCollaborators(collaborators, projectId, indexLayer);

			// Receives every user key from the user index together with the repository name and
			// host, so it can grant observer permissions when the repository is public.
			GitHubPermissionUtils
					.assignObserverPermissionsIfRepositoryPublic(projectConfiguration.getPrimaryPublicId(), githubRepoName, hostname, indexLayer.openGlobalIndex(UserIndex.class).getAllKeys(),
							indexLayer);
			// Runs last, after all other assignments have been made with the temporary Project
			// Admin role.
			permissionModifier.removeCurrentUserAsProjectAdmin(projectInfo);
		}
	}

	/** Creates default groups and assign them to the project with their default roles. */
	@VisibleForTesting
	public void createDefaultMelnevoIOProjectGroups(PublicProjectId projectId, PermissionModifier permissionModifier)
			throws StorageException {
		// Each role gets its own group, named with StringUtils.addSuffix from the project id, "-"
		// and the role's readable name. getOrCreateUserGroup reuses an existing group, so repeated
		// calls don't duplicate groups. The role change then binds that group to the role with the
		// same readable name.
		for (ProjectRole role : DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES) {
			UserGroup melnevoIOGroup = UserGroupUtils.getOrCreateUserGroup(indexLayer.openGlobalStorageSystem(),
					StringUtils.addSuffix(projectId.toString(), "-", role.getReadableName()));
			permissionModifier.changeProjectRoleAssignments(projectId, new RoleChange(melnevoIOGroup, role.getReadableName()));
		}
	}

	/**
	 * Assembles a PermissionModifier from the project index, the permission index and the
	 * permissions of the user stored under username. Those permissions are resolved by
	 * UserPermissionsProvider from the user-group index, the permission index and the
	 * PermissionCache of the "__global__" cache provider.
	 */
	private PermissionModifier createPermissionModifierForUserName() throws StorageException {
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);

		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = indexLayer.getStorageCacheProvider()
				.getCacheProvider("__global__").getCacheAccess(PermissionCache.class);
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(
				indexLayer.openGlobalIndex(UserGroupIndex.class), permissionIndex, permissionCacheAccess);

		return new PermissionModifier(projectIndex, permissionIndex,
				userPermissionsProvider.getUserPermissions(userIndex.getValue(username)));
	}

	/**
	 * The project id comes from the repository identifier. The configuration is named by the
	 * identifier's string form, carries that one public id, and points to the default analysis
	 * profile by name.
	 */
	private ProjectConfiguration buildProjectConfiguration(InstallationRepository gitHubRepository,
			GitHubRepositoryIdentifier repositoryIdentifier, GitHubRepositorySettingsDescription repoSettings)
			throws StorageException, ProjectConfigurationException {
		PublicProjectId projectId = repositoryIdentifier.buildProjectId();
		// Only the project index is checked here. A duplicate becomes a jakarta
		// BadRequestException instead of one of the declared checked exceptions.
		if (indexLayer.openProjectIndex().tryResolveProject(projectId).isPresent()) {
			throw new BadRequestException("Project " + projectId + " already exists in Melnevo!");
		}

		AnalysisProfile analysisProfile = getDefaultAnalysisProfile();
		ProjectConfiguration projectConfiguration = new ProjectConfiguration(repositoryIdentifier.toString(), null, null,
				List.of(projectId),
				analysisProfile.getName(), null);
		projectConfiguration.setDescription(gitHubRepository.getDescription());

		// The default branch name is passed on to the connector; createAnalysisGranularity below
		// uses it too.
		projectConfiguration.addConnector(createGitHubRepositoryConnectorConfiguration(repoSettings,
				gitHubRepository.getDefaultBranch(),
				repositoryIdentifier.toString(), analysisProfile));

		if (gitHubRepository.hasIssueTrackerEnabled()) {
			projectConfiguration.addConnector(createGitHubIssueTrackerConfiguration(repositoryIdentifier));
		}

		projectConfiguration.setAnalysisGranularity(createAnalysisGranularity(gitHubRepository.getDefaultBranch()));

		// Runs only after both connectors and the granularity are set, so validation sees the
		// complete configuration.
		if (!skipValidation) {
			validateProjectConfiguration(projectConfiguration);
		}
		return projectConfiguration;
	}

	/**
	 * Defines two age boundaries, "30 days" and "90 days", and gives each branch rule three
	 * periodicity values, one more than the number of boundaries.
	 */
	private static CommitGranularityConfiguration createAnalysisGranularity(String defaultBranch) {
		CommitGranularityConfiguration configuration = new CommitGranularityConfiguration();
		configuration.setAgeBoundaries(Arrays.asList("30 days", "90 days"));
		// periodicity per age boundary for the default branch
		CommitGranularityConfiguration.BranchCommitGranularityConfiguration defaultBranchConfiguration =
				new CommitGranularityConfiguration.BranchCommitGranularityConfiguration(defaultBranch);
		// Values in seconds: 0, 60 * 60 = 3600 (one hour) and 60 * 60 * 24 = 86400 (one day).
		defaultBranchConfiguration.setPeriodicitySeconds(Arrays.asList(0, 60 * 60, 60 * 60 * 24));
		configuration.addBranchConfiguration(defaultBranchConfiguration);
		// periodicity per age boundary for all other branches
		CommitGranularityConfiguration.BranchCommitGranularityConfiguration otherBranchesConfiguration =
				new CommitGranularityConfiguration.BranchCommitGranularityConfiguration(".*");
		// Matches the default branch for the first two values, 0 and 3600, but uses -1 in the last
		// position.
		otherBranchesConfiguration.setPeriodicitySeconds(Arrays.asList(0, 60 * 60, -1));
		configuration.addBranchConfiguration(otherBranchesConfiguration);
		return configuration;
	}

	private void validateProjectConfiguration(ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		// Loads the profile again by the name stored in the configuration, so validation uses the
		// profile as currently stored in the index.
		AnalysisProfile analysisProfile =
				indexLayer.openAnalysisProfileIndex().getValue(projectConfiguration.getAnalysisProfileName());
		// Identifiers are checked first; the full validation then needs the index layer, the
		// username and the loaded profile.
		ProjectServiceUtils.validateIdentifiers(projectConfiguration);
		projectConfiguration.validate(indexLayer, username, analysisProfile);
	}

	private AnalysisProfile getDefaultAnalysisProfile() throws StorageException {
		// A fixed profile name; buildProjectConfiguration reads this profile's name and its
		// include and exclude patterns.
		return indexLayer.openAnalysisProfileIndex()
				.getValue("Melnevo.io (default)");
	}


	private static ConnectorConfiguration createGitHubRepositoryConnectorConfiguration(
			GitHubRepositorySettingsDescription repoSettings,
			String defaultBranchName, String repositoryIdentifier, AnalysisProfile analysisProfile) {
		// The connector is created with "Repository identifier" as its identifier option, and
		// setDefaultConnectorValues sets that option to "GitHub".
		ConnectorConfiguration gitHubConnectorConfiguration =
				new ConnectorConfiguration(ERepositoryConnector.GITHUB.getReadableName(), "Repository identifier");
		gitHubConnectorConfiguration.setOptionValue("Repository name", repositoryIdentifier);
		gitHubConnectorConfiguration.setOptionValue("Default branch name", defaultBranchName);

		// Defaults are written before the caller's settings. The two steps write different option
		// keys.
		setDefaultConnectorValues(analysisProfile, gitHubConnectorConfiguration);

		applySettingsToConfiguration(gitHubConnectorConfiguration, repoSettings);

		return gitHubConnectorConfiguration;
	}

	private static void setDefaultConnectorValues(AnalysisProfile analysisProfile,
			ConnectorConfiguration gitHubConnectorConfiguration) {
		// Today minus one week, formatted by ISO_LOCAL_DATE as year-month-day with dashes. It
		// limits the analyzed history to about the last week.
		LocalDate startDate = LocalDate.now().minus(DEFAULT_ANALYSIS_HISTORY_IN_WEEKS, ChronoUnit.WEEKS);
		gitHubConnectorConfiguration.setOptionValue("Start revision",
				DateTimeFormatter.ISO_LOCAL_DATE.format(startDate));
		IncludeExcludePatterns defaultIncludeExcludePatterns =
				AnalysisProfileToIncludeExcludePatternsService.getDefaultIncludeExcludePatterns(analysisProfile);
		// Each pattern list is joined with commas and no spaces. A list of two patterns a and b
		// becomes "a,b", and an empty list becomes an empty string.
		gitHubConnectorConfiguration
				.setOptionValue("Included file names",
						String.join(",", defaultIncludeExcludePatterns.getIncludedFilePatterns()));
		gitHubConnectorConfiguration
				.setOptionValue("Excluded file names",
						String.join(",", defaultIncludeExcludePatterns.getExcludedFilePatterns()));

		gitHubConnectorConfiguration.setOptionValue("Repository identifier", "GitHub");
		gitHubConnectorConfiguration.setOptionValue("Enable branch analysis", Boolean.toString(true));

		// Fixed size limit for excluded files; the test-code options below are joined the same way
		// as the include and exclude patterns.
		gitHubConnectorConfiguration.setOptionValue("File-size exclude", "200KB");
		gitHubConnectorConfiguration.setOptionValue("Test-code path pattern",
				String.join(",", defaultIncludeExcludePatterns.testCodeIncludedFilePatterns));
		gitHubConnectorConfiguration.setOptionValue("Test-code path exclude pattern",
				String.join(",", defaultIncludeExcludePatterns.testCodeExcludedFilePatterns));
	}

	/**
	 * Converts the two boolean settings with Boolean.toString, so the options hold "true" or
	 * "false". Overwriting both options is enough to change an existing connector.
	 */
	protected static void applySettingsToConfiguration(ConnectorConfiguration gitHubConnectorConfiguration,
			GitHubRepositorySettingsDescription repoSettings) {
		gitHubConnectorConfiguration
				.setOptionValue("Enable Voting for Findings", Boolean.toString(repoSettings.isVotingEnabled()));
		gitHubConnectorConfiguration
				.setOptionValue("Enable Detailed Line Comments for Findings",
						Boolean.toString(repoSettings.isCommentsEnabled()));
	}

	private static ConnectorConfiguration createGitHubIssueTrackerConfiguration(
			GitHubRepositoryIdentifier repositoryIdentifier) {
		String repositoryIdentifierAsString = repositoryIdentifier.toString();
		ConnectorConfiguration gitHubIssueConnectorConfiguration = new ConnectorConfiguration(
				EIssueTracker.GITHUB_APP_BASED.getReadableName(),
				"Issue Connector identifier");
		gitHubIssueConnectorConfiguration.setOptionValue("Issue Connector identifier",
				"issues" + repositoryIdentifierAsString);
		gitHubIssueConnectorConfiguration.setOptionValue("Repository name", repositoryIdentifierAsString);
		// The regular expression captures the digits after a hash sign. A commit message
		// containing "#42" links issue 42.
		gitHubIssueConnectorConfiguration.setOptionValue("Issue ID pattern in commit messages", "#(\\d+)");
		return gitHubIssueConnectorConfiguration;
	}
}
