// Stand-in for the pickup of test-wise coverage from an SAP system via the SAP JCo library (neither can be had here): a run reports that the system cannot be reached.
package com.melnevo.index.external.input;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;

/**
 * Loads the test-wise coverage that the SAP system of the project recorded for its finished manual tests and
 * integrates it. Calling the SAP system is not part of this build, so a run fails, telling why.
 */
public class LoadAndIntegrateSapTestwiseCoverageTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws Exception {
		Set<String> configurationIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				indexLayer.openMetaIndex(jobDescriptor.getInternalProjectId()));
		throw new SapSystemCommunicationException("Cannot load the test-wise coverage of the SAP connections "
				+ configurationIds + ": calling an SAP system is not part of this build.");
	}
}
