package org.solmerio.engine.index.configuration;

import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger that deletes a project: its storage is removed and the project is removed from the
 * project index. This trigger is privileged to prevent any other operation on the project while it
 * runs.
 */
public class DeleteProjectTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		markProjectAsInvalid(projectId, messageBroker);

		indexLayer.getRawStorageSystemProvider().removeStorageSystem(projectId.toString());
		// Cached views of the removed stores must not be served any more.
		indexLayer.getStorageCacheProvider().getCacheProvider(projectId.toString()).invalidateCaches();
		indexLayer.openProjectIndex().removeProject(projectId);
	}

	/**
	 * Tells the schedulers that the given project is invalid, so that they schedule no further jobs
	 * for it.
	 */
	public static void markProjectAsInvalid(InternalProjectId projectId, IMessageBroker messageBroker) {
		messageBroker.sendMessage(SchedulingData.PROJECT_INVALIDATION_CHANNEL, projectId.toString());
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DELETE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return HIGHEST_PRIORITY_EXECUTION_ORDER;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldRescheduleOnError() {
		return true;
	}
}
