package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.github.dto.Collaborator;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Grants project permissions to GitHub users according to their access to the repository of a project. Permissions
 * are granted through membership in the project's role groups, which are named "&lt;project ID&gt;-&lt;role
 * name&gt;" and hold the respective {@link DefaultProjectRoles#MELNEVO_IO_PROJECT_ROLES role}.
 */
public class GitHubPermissionUtils {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the name of the group holding the role on the project. */
	private static String getGroupName(PublicProjectId projectId, ProjectRole role) {
		return projectId + "-" + role.getReadableName();
	}

	/** Returns whether the user exists and is in none of the role groups of the project. */
	public static boolean userNeedsProjectPermissions(PublicProjectId projectId, String userName, IndexLayer indexLayer)
			throws StorageException {
		User user = indexLayer.openGlobalIndex(UserIndex.class).getUser(userName);
		if (user == null) {
			return false;
		}
		for (ProjectRole role : DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES) {
			if (user.getGroupIds().contains(getGroupName(projectId, role))) {
				return false;
			}
		}
		return true;
	}

	/** Gives the (existing) user the role on the project by adding it to the role group. */
	public static void assignProjectPermissions(String userName, ProjectRole role, PublicProjectId projectId,
			IndexLayer indexLayer) throws StorageException {
		UserGroup group = UserGroupUtils.getOrCreateUserGroup(indexLayer.openGlobalStorageSystem(),
				getGroupName(projectId, role));
		UserGroupUtils.addToGroup(group, Collections.singleton(userName), indexLayer.openGlobalIndex(UserIndex.class),
				indexLayer.openGlobalIndex(UserGroupIndex.class), indexLayer.getMessageBroker());
	}

	/**
	 * Gives the collaborator the role matching its permission on the repository: admins become project admins,
	 * maintainers project leads, users who may push developers and all others observers.
	 */
	public static void assignProjectPermissionToCollaborator(PublicProjectId projectId, Collaborator collaborator,
			IndexLayer indexLayer) throws StorageException {
		Collaborator.Permissions permissions = collaborator.getPermissions();
		ProjectRole role = DefaultProjectRoles.OBSERVER;
		if (permissions.isAdmin()) {
			role = DefaultProjectRoles.PROJECT_ADMIN;
		} else if (permissions.isMaintain()) {
			role = DefaultProjectRoles.PROJECT_LEAD;
		} else if (permissions.isPush()) {
			role = DefaultProjectRoles.DEVELOPER;
		}
		assignProjectPermissions(collaborator.getLogin(), role, projectId, indexLayer);
	}

	/** Gives each collaborator the role matching its permission on the repository. */
	public static void assignProjectPermissionsToCollaborators(List<Collaborator> collaborators,
			PublicProjectId projectId, IndexLayer indexLayer) throws StorageException {
		for (Collaborator collaborator : collaborators) {
			assignProjectPermissionToCollaborator(projectId, collaborator, indexLayer);
		}
	}

	/**
	 * If the repository ("owner/name") on the GitHub server is public, makes each of the given users that has no role
	 * on the project an observer.
	 */
	public static void assignObserverPermissionsIfRepositoryPublic(PublicProjectId projectId, String repositoryPath,
			String serverUrl, List<String> userNames, IndexLayer indexLayer) throws StorageException {
		try {
			if (!GitHubRequestClient.getWithTimeout(new GitHubRequestClient(null, serverUrl).isProjectPublic(repositoryPath))) {
				return;
			}
		} catch (ExecutionException e) {
			LOGGER.error("Failed to determine whether repository " + repositoryPath + " is public.", e);
			return;
		}
		for (String userName : userNames) {
			if (userNeedsProjectPermissions(projectId, userName, indexLayer)) {
				assignProjectPermissions(userName, DefaultProjectRoles.OBSERVER, projectId, indexLayer);
			}
		}
	}
}
