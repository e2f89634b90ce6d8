/*
 * Runs as a maintenance job that rewrites the permissions of each GitHub-based project to match
 * the collaborators of its repository. In a parallel first phase it starts a collaborator request
 * for every project, keyed by internal project id. It uses the project name as the repository path
 * and the repository owner's stored OAuth token. In a sequential second phase it waits for each
 * request, clears the project's role groups, assigns roles from the collaborators and then handles
 * observer rights. A project whose path cannot be parsed, whose owner has no token or whose
 * request fails is logged and skipped.
 */
package com.melnevo.service.github;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubPermissionUtils;
import com.melnevo.core.authenticate.github.GitHubRequestClient;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Collaborator;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Synchronizes the permissions of all GitHub-based projects with the collaborators of their GitHub repositories.
 */
public class SynchronizeGithubPermissionsTrigger extends MaintenanceTriggerBase {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void execute() throws SolmeRioException {
        // Global indexes are opened once here and shared by all parallel collaborator lookups.
        ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
        OAuthTokenIndex oAuthTokenIndex = indexLayer.openGlobalIndex(OAuthTokenIndex.class);
        ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

        // filled from a parallel stream, hence synchronized
        Map<InternalProjectId, Future<List<Collaborator>>> projectCollaborators = Collections.synchronizedMap(new HashMap<>());
        // Lookups for different projects start concurrently, and forEach returns only after every
        // one has run. The map is therefore complete and no longer written when the loop below
        // reads it.
        projectIndex.getAllProjectInfos().parallelStream().forEach(projectInfo -> {
            Future<List<Collaborator>> collaborators = collectCollaborators(oAuthTokenIndex, projectInfo.getName(),
                    optionIndex);
            // A null result marks a project that was skipped after logging, so only projects with
            // a pending request reach the second phase.
            if (collaborators != null) {
                projectCollaborators.put(projectInfo.getInternalId(), collaborators);
            }
        });
        UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
        // Projects are handled one at a time, so permission writes for different projects never
        // interleave.
        for (Map.Entry<InternalProjectId, Future<List<Collaborator>>> projectCollaborator : projectCollaborators.entrySet()) {
            Future<List<Collaborator>> collaborators = projectCollaborator.getValue();
            ProjectConfiguration projectConfiguration =
                    ProjectConfigurationUtils.getProjectConfiguration(projectCollaborator.getKey(), indexLayer);
            try {
                // get() blocks until that project's request finishes. An interrupted or failed
                // request is logged and the loop moves on. A StorageException from
                // synchronizePermissions leaves execute and stops the remaining projects.
                synchronizePermissions(projectConfiguration, userIndex, indexLayer, collaborators.get());
            } catch (InterruptedException | ExecutionException ex) {
                LOGGER.error("Synchronising permissions of Github-based project " + projectCollaborator.getKey() + " failed.", ex);
            }
        }
    }

    @VisibleForTesting
    public static void synchronizePermissions(ProjectConfiguration projectConfiguration, UserIndex userIndex, IndexLayer indexLayer, List<Collaborator> collaborators)
            throws StorageException {
        Optional<ConnectorConfiguration> singleGithubConnector = GitHubUtils.getSingleGithubConnector(projectConfiguration);
        // A project that yields no GitHub connector keeps its permissions unchanged.
        if (singleGithubConnector.isEmpty())
            return;
        PublicProjectId projectID = projectConfiguration.getPrimaryPublicId();
        // Group names are the public id, a dash and the role's readable name. For public id "foo"
        // and a role named "Observer", the group is "foo-Observer".
        for (ProjectRole role : DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES) {
            // Each role group is created if absent and then emptied. Users who are no longer
            // collaborators therefore lose their role.
            UserGroupUtils.removeAllUsersFromGroup(UserGroupUtils.getOrCreateUserGroup(indexLayer.openGlobalStorageSystem(), projectID + "-" + role.getReadableName()), userIndex, indexLayer.openGlobalIndex(UserGroupIndex.class), indexLayer.getMessageBroker());
        }

        // This must follow the clearing loop, or the fresh assignments would be removed again.
        GitHubPermissionUtils.assignProjectPermissionsToCollaborators(collaborators, projectID, indexLayer);
        // The repository path comes from the connector option, whereas the collaborator lookup
        // used the project name.
        String fullRepositoryPath = singleGithubConnector.get().getOptionValue("Repository name");
        List<GitHubApplicationDescription> gitHubApplicationDescriptions = GitHubUtils.loadAllConfiguredApplications(indexLayer.openGlobalIndex(ServerOptionIndex.class));
        // The same single-application rule as in collectCollaborators applies here; that
        // application's server URL is the host below.
        CCSMAssert.isTrue(gitHubApplicationDescriptions.size() == 1, "Failed to synchronize permissions. More than one GitHub app installed to a Melnevo IO instance.");
        String hostname = gitHubApplicationDescriptions.get(0).serverUrl;
        // Receives every user key in the index together with the repository path and host.
        GitHubPermissionUtils.assignObserverPermissionsIfRepositoryPublic(projectConfiguration.getPrimaryPublicId(), fullRepositoryPath, hostname, userIndex.getAllKeys(), indexLayer);
    }

    @Override
    public boolean canCauseSchedulingConflicts() {
        return false;
    }

    /**
     * Returns a pending collaborator request, or null after logging. Failures stay local to one
     * project and do not stop the parallel phase.
     */
    private static Future<List<Collaborator>> collectCollaborators(OAuthTokenIndex oAuthTokenIndex, String projectInfoName, ServerOptionIndex optionIndex) {
        Optional<GitHubRepositoryIdentifier> identifier = GitHubRepositoryIdentifier.fromRepositoryPath(projectInfoName);
        if (identifier.isEmpty()) {
            LOGGER.error(new IOException("Failed to retrieve Github repository from path " + projectInfoName));
            return null;
        }
        try {
            GitHubRepositoryIdentifier gitHubRepositoryIdentifier = identifier.get();
            // The token is looked up for the repository owner, so collaborators can only be
            // fetched for owners who have stored a token.
            var oAuthToken = oAuthTokenIndex.getUserOAuthToken(gitHubRepositoryIdentifier.getOwner());
            if (oAuthToken.isEmpty()) {
                LOGGER.error("No OAuth token stored for owner of repository " + gitHubRepositoryIdentifier + ".");
                return null;
            }
            String token = oAuthToken.get().getToken();
            List<GitHubApplicationDescription> gitHubApplicationDescriptions = GitHubUtils.loadAllConfiguredApplications(optionIndex);
            CCSMAssert.isTrue(gitHubApplicationDescriptions.size() == 1, "Failed to collect collaborators of repository + " + gitHubRepositoryIdentifier + ". More than one GitHub app installed to a Melnevo IO instance.");
            // A new client is built per project from the owner's token and the single configured
            // application's server URL.
            GitHubRequestClient helper = new GitHubRequestClient(token, gitHubApplicationDescriptions.get(0).serverUrl);
            return helper.getCollaborators(projectInfoName);
        } catch (IOException | StorageException ex) {
            // Despite the message, this also covers IOExceptions from building the client or
            // starting the collaborator request.
            LOGGER.error("Failed to get oAuth token of user.", ex);
        }
        return null;
    }

}
