package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Maintenance trigger that removes expired sessions from the {@link SessionIndex}.
 */
public class OutdatedSessionCleanupTrigger extends MaintenanceTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		SessionIndex sessionIndex = indexLayer.openGlobalStorageSystem().openGlobalIndex(SessionIndex.class);
		// The stored values are the expiry times in epoch milliseconds.
		long now = DateTimeUtils.millisNow();
		PairList<String, Long> sessions = sessionIndex.getAllEntries();
		List<String> expiredTokens = new ArrayList<>();
		for (int i = 0; i < sessions.size(); i++) {
			if (sessions.getSecond(i) < now) {
				expiredTokens.add(sessions.getFirst(i));
			}
		}
		sessionIndex.removeValues(expiredTokens);
	}
}
