/*
 * Registers the multi-version file system connector type with the configuration model. It reuses
 * the file system descriptor base and names the change retriever and content updater blocks the
 * connector runs. The class names returned are what the base uses to refer to those blocks.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;

/**
 * Connector descriptor for local file system repositories with one directory per commit
 * ({@link MultiVersionFileSystemCommit}).
 */
@ConnectorDescriptor
public class MultiVersionFileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.MULTI_VERSION_FILE_SYSTEM);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return MultiVersionFileSystemChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return MultiVersionFileSystemContentUpdater.class.getName();
	}
}
