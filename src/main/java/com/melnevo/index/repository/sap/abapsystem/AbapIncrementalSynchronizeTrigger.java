package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.index.sap.SapSystemUpdateIndex;

import java.util.Optional;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;

/**
 * Synchronizes the ABAP changes of an SAP system into the ABAP projects that read from it. The parameter of the job
 * is the option name of the connection, "sap.abap.system/&lt;configuration ID&gt;". Under the history ID lock of the
 * SAP system, the job reads the system's versions and the times at which its objects were saved; the newest of these
 * times is the commit the projects must analyze before the requested update of the connection is done (a system
 * without objects has nothing to analyze). The change retrievers of the projects that read from the connection are
 * scheduled at once.
 */
public class AbapIncrementalSynchronizeTrigger extends PrivilegedTriggerBase {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		String configurationId = OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter())
				.getSecond();
		try {
			AbapSystemDescription description = AbapSystemDescription.getInstanceFromOptionIndex(configurationId,
					indexLayer.openGlobalIndex(ServerOptionIndex.class));
			if (description == null) {
				LOGGER.warn("No SAP connection configured with ID '" + configurationId + "': nothing to synchronize.");
				return;
			}
			synchronize(configurationId, description);
		} catch (Exception e) {
			// The failure ends the update that requested the run, so a later request starts a new one.
			indexLayer.openGlobalIndex(SapSystemUpdateIndex.class).setStateToFailed(configurationId);
			throw e;
		}
	}

	/** Reads the SAP system under its history ID lock, records the commit of the update and schedules the projects. */
	private void synchronize(String configurationId, AbapSystemDescription description) throws Exception {
		if (AbapRepositoryUtil.setHistoryIdLock(configurationId, description, true) != 0) {
			throw new SapSystemCommunicationException("The history ID lock flag of SAP connection '"
					+ configurationId + "' is set: another export is active, or a previous one did not end. "
					+ "It is cleared through api/sap-history-id-lock/" + configurationId + ".");
		}
		TreeSet<Long> saveTimes = new TreeSet<>();
		try {
			indexLayer.openGlobalIndex(SapVersionIndex.class).setValue(configurationId,
					AbapRepositoryUtil.readSapVersion(configurationId, description));
			AbapRepositoryUtil.readObjectVersions(configurationId, description).values().forEach(saveTimes::addAll);
		} finally {
			AbapRepositoryUtil.setHistoryIdLock(configurationId, description, false);
		}

		SapSystemUpdateIndex updateIndex = indexLayer.openGlobalIndex(SapSystemUpdateIndex.class);
		Optional<String> updateId = updateIndex.getUpdateId(configurationId);
		if (updateId.isPresent() && saveTimes.isEmpty()) {
			updateIndex.setStateToDone(configurationId, updateId.get());
		} else if (updateId.isPresent()) {
			updateIndex.setStateToUpdating(configurationId, updateId.get(), saveTimes.last());
		}
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(
				AbapRepositoryConnectorDescriptor.REPOSITORY_URL_PREFIX + configurationId, indexLayer, null);
	}
}
