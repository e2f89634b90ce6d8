package com.melnevo.index.repository.git.gerrit;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Takes over the findings flagged in Gerrit's review comments as blacklisted findings. The synchronization itself is
 * left to the Gerrit connector; this class provides the project's Gerrit connectors.
 */
public abstract class GerritFindingBlacklistTrigger extends PrivilegedTriggerBase {

	/** Returns the Gerrit connectors of the project. */
	public static List<ConnectorConfiguration> getGerritConnectors(MetaIndex metaIndex) throws StorageException {
		return ConnectorUtils.getRepositoryConnectors(metaIndex, ERepositoryConnector.GERRIT);
	}
}
