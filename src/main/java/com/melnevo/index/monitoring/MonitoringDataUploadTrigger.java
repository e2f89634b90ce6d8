package com.melnevo.index.monitoring;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.options.InstanceIdOption;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.system_info.EHealthCheckStatus;
import org.solmerio.engine.index.system_info.ESystemHealthCheck;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Builds the monitoring data of this instance (version, instance ID, number of projects, health check states).
 * Plain stand-in for the upload: the vendor's monitoring back-end is not part of this build, so the trigger only
 * logs the data it would send.
 */
public class MonitoringDataUploadTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		LOGGER.info("Monitoring data (no monitoring back-end configured): " + buildMonitoringInfoJson(indexLayer));
	}

	/** Returns the monitoring data as JSON. */
	public static String buildMonitoringInfoJson(IndexLayer indexLayer) throws StorageException {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("instanceId",
				InstanceIdOption.getId(IndexUtils.openServerOptionIndex(indexLayer.openGlobalStorageSystem())));
		data.put("version", EMelnevoVersion.CURRENT_VERSION.toString());
		data.put("timestamp", System.currentTimeMillis());
		data.put("projects", indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos().size());
		Map<String, String> checks = new LinkedHashMap<>();
		for (ESystemHealthCheck check : ESystemHealthCheck.values()) {
			Pair<EHealthCheckStatus, String> result = check.performCheck(indexLayer);
			checks.put(check.name(), result.getFirst() + ": " + result.getSecond());
		}
		data.put("healthChecks", checks);
		return JsonUtils.serializeToJSON(data);
	}
}
