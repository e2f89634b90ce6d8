package org.solmerio.engine.index.configuration;

import java.util.Optional;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Trigger that copies the analysis data of the project it runs for into a new project, whose
 * internal id is the job parameter. The new project has been created with its own configuration
 * (kept in its meta index) and is paused while the data is copied; afterwards it is resumed. The
 * trigger is privileged, so the source project does not change while it is copied.
 */
public class CopyProjectDataTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String parameter = jobDescriptor.getParameter();
		if (parameter == null) {
			throw new StorageException("No target project given for copying the data of project "
					+ jobDescriptor.getInternalProjectId());
		}
		InternalProjectId targetProjectId = new InternalProjectId(parameter);

		IStorageSystemProvider storageSystemProvider = indexLayer.getRawStorageSystemProvider();
		IStorageSystem source = storageSystemProvider.openStorageSystem(jobDescriptor.getInternalProjectId().toString());
		IStorageSystem target = storageSystemProvider.openStorageSystem(targetProjectId.toString());

		IndexSchema sourceSchema = IndexSchema.load(source, IndexSchemaCache.UNCACHED_ACCESS);
		IndexSchema targetSchema = IndexSchema.load(target, IndexSchemaCache.UNCACHED_ACCESS);
		for (String storeName : sourceSchema.getEntryNames()) {
			// The target keeps its own meta data (configuration, schema) and only gets stores it
			// has in its schema.
			if (MetaIndex.INDEX_NAME.equals(storeName) || !targetSchema.getEntryNames().contains(storeName)) {
				continue;
			}
			StorageUtils.clearStore(target.openStore(storeName));
			StorageUtils.copyStore(source.openStore(storeName), target.openStore(storeName));
		}
		indexLayer.getStorageCacheProvider().getCacheProvider(targetProjectId.toString()).invalidateCaches();

		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		Optional<ProjectInfo> targetProject = projectIndex.getProjectWithoutPublicIdResolution(targetProjectId);
		if (targetProject.isPresent()) {
			targetProject.get().setCopyingData(false);
			projectIndex.setProject(targetProject.get());
		}
		ProjectSchedulingFilter.resumeProjectIfPaused(targetProjectId, indexLayer.openGlobalStorageSystem());
		SchedulerCommunicator.sendReloadCommand(messageBroker, targetProjectId);
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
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
