/*
 * Runs as a maintenance job that removes the per-project user groups of a deleted project. The
 * project ID comes from the job parameter. For each role in MELNEVO_IO_PROJECT_ROLES, it derives
 * that role's group name, removes every user from the group and then deletes the group from the
 * global group index.
 */
package com.melnevo.service.admin;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/** Removes the melnevo-io project-specific user groups when a project is deleted on melnevo-io. */
public class MelnevoIOCleanupTrigger extends MaintenanceTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String deleteProjectId = jobDescriptor.getParameter();

		for (ProjectRole role : DefaultProjectRoles.MELNEVO_IO_PROJECT_ROLES) {
			// The group name is the project ID joined by a hyphen separator with the role's
			// readable name. It must match the names the groups were given when created, or the
			// lookups below address a different group.
			String groupName = StringUtils.addSuffix(deleteProjectId, "-", role.getReadableName());
			// Users are detached from the group through the global user index and message broker
			// before the group entry itself is removed on the next step.
			UserGroupUtils.removeAllUsersFromGroup(
					UserGroupUtils.getOrCreateUserGroup(indexLayer.openGlobalStorageSystem(), groupName),
					indexLayer.openGlobalIndex(UserIndex.class), indexLayer.getMessageBroker());
			indexLayer.openGlobalIndex(UserGroupIndex.class).removeGroup(groupName);
		}
	}

}
