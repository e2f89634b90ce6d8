package org.solmerio.engine.service.persistence;

import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;

/**
 * A maintenance trigger service that calls into the persistence layer. The persistence layer is generic and may not
 * know, when it should run maintenance tasks. Therefore, this trigger runs them periodically.
 */
public class PersistenceMaintenanceTrigger extends MaintenanceTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		if (EFeatureToggle.DISABLE_PERSISTENCE_MAINTENANCE_TRIGGER.isEnabled()) {
			return;
		}

		Optional<IPeriodicMaintenanceCapability> maintenanceCapability = indexLayer.getRawStorageSystemProvider()
				.getCapability(IPeriodicMaintenanceCapability.class);
		if (maintenanceCapability.isPresent()) {
			maintenanceCapability.get().performMaintenance();
		}
	}
}
