/*
 * Global index for interaction logs, built on LogIndexBase with ShortInteractionLog as the short
 * entry type and DetailedWorkerLog as the detailed type. insertInteractionLogs hands each given
 * log to insertLog in turn, always with null as the second argument.
 */
package org.solmerio.engine.index.core;

import java.util.Collection;

import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** {@link LogIndexBase} which stores interaction logs in the global store. */
@Index(name = GlobalInteractionLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class GlobalInteractionLogIndex extends LogIndexBase<ShortInteractionLog, DetailedWorkerLog>
		implements IGlobalIndex {

	public static final String INDEX_NAME = "global-interaction-log";

	/** Constructor */
	public GlobalInteractionLogIndex(IStore store) {
		super(store);
	}

	/** Inserts interaction logs into the index */
	public void insertInteractionLogs(Collection<ShortInteractionLog> interactionLogs) throws StorageException {
		// Logs are inserted one at a time in the collection's iteration order; an empty collection
		// writes nothing.
		for (ShortInteractionLog interactionLog : interactionLogs) {
			insertLog(interactionLog, null);
		}
	}
}
