/*
 * Runs every ESystemHealthCheck once in the constructor and keeps the results as display entries.
 * The fragment is therefore a snapshot taken at construction time, not re-evaluated on conversion.
 */
package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Reports the system health status on the system information page. */
public class SystemHealthFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	private final List<SystemInfoEntry> systemInfoEntries = new ArrayList<>();

	/** Constructor */
	public SystemHealthFragment(long updateIntervalMillis, IndexLayer indexLayer) throws StorageException {
		super(updateIntervalMillis);

		// Checks run in enum declaration order. A StorageException from any check aborts
		// construction and propagates, so no partially filled fragment is produced.
		for (ESystemHealthCheck systemHealthCheck : ESystemHealthCheck.values()) {
			Pair<EHealthCheckStatus, String> status = systemHealthCheck.performCheck(indexLayer);
			systemInfoEntries.add(createSystemInfoEntry(systemHealthCheck, status));
		}
	}

	private static SystemInfoEntry createSystemInfoEntry(ESystemHealthCheck systemHealthCheck,
			Pair<EHealthCheckStatus, String> status) {
		// Each entry pairs the check's readable name with the status's readable name, followed by
		// the message in parentheses.
		return new SystemInfoEntry(systemHealthCheck.getReadableName(),
				status.getFirst().getReadableName() + " (" + status.getSecond() + ")");
	}

	@Override
	public String getFragmentCaption() {
		return "System Health";
	}

	@Override
	public int getFragmentOrder() {
		return 0;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// Returns the stored list itself rather than a copy.
		return systemInfoEntries;
	}
}
