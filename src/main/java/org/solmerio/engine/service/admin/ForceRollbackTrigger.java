package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.run.RollbackTrigger;

/**
 * Trigger for a rollback that was forced by a user or by the system (e.g. via the force rollback
 * service). It rolls the project back to its scheduling commit: all data written after that commit
 * is deleted. Unlike conflict rollbacks, forced rollbacks are never postponed.
 */
public class ForceRollbackTrigger extends RollbackTrigger {
	// The rollback itself is done by the rollback trigger; the own class lets the scheduler tell
	// forced rollbacks apart.
}
