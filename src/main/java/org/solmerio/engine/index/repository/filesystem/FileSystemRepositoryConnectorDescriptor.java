package org.solmerio.engine.index.repository.filesystem;

import com.melnevo.index.repository.filesystem.FileSystemChangeRetriever;
import com.melnevo.index.repository.filesystem.FileSystemContentUpdater;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;

/**
 * Connector descriptor for local file system repositories.
 */
@ConnectorDescriptor
public class FileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {
	/** Constructor. */
	public FileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.FILE_SYSTEM);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return FileSystemChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return FileSystemContentUpdater.class.getName();
	}

	/**
	 * We override the method from the superclass here to post-rename the
	 * filesystem-cache index.
	 */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		// The connector declares its cache layer under the fixed name "fs-cache". This renames it
		// to the per-repository index created in createIndexes, so both name expressions must stay
		// identical.
		trigger.renameIndex("fs-cache", repositoryIdentifier + "-fs-cache");
	}

	/**
	 * We override the method from the superclass here to create the filesystem-cache
	 * index.
	 */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// The double cast through the raw Class type lets FileSystemCacheIndex pass where the
		// dynamically named index type is declared.
		proxy.createProjectIndex((Class<? extends IProjectIndexWithDynamicName>) (Class) FileSystemCacheIndex.class,
				repositoryIdentifier + "-fs-cache");
	}
}
