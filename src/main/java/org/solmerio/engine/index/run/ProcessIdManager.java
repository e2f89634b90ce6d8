package org.solmerio.engine.index.run;

import java.util.UUID;

/**
 * Provides the ID of this process within a cluster of instances sharing one storage. The ID is
 * created once per process.
 */
public class ProcessIdManager {

	/** The ID of this process. */
	private static final String PROCESS_ID = ProcessHandle.current().pid() + "-"
			+ UUID.randomUUID().toString().substring(0, 8);

	/** Returns the ID of this process. */
	public static String getProcessId() {
		return PROCESS_ID;
	}
}
