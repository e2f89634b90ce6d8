// Stand-in for calls into an SAP system via the SAP JCo library (neither can be had here): such calls report that the system cannot be reached.
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.sap.SapSystemUpdateIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;

/**
 * Synchronizes the ABAP changes of an SAP system into the export that the ABAP
 * projects read. The parameter of the job is the option name of the
 * connection, "sap.abap.system/&lt;configuration ID&gt;". Calling the SAP system
 * is not part of this build, so a run for a configured connection fails,
 * telling why.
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
			throw AbapRepositoryUtil.createNotConnectableException(configurationId);
		} catch (Exception e) {
			// The failure ends the update that requested the run, so a later request starts a new one.
			indexLayer.openGlobalIndex(SapSystemUpdateIndex.class).setStateToFailed(configurationId);
			throw e;
		}
	}
}
