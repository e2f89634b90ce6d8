// Stand-in for calls into an SAP system via the SAP JCo library (neither can be had here): such calls report that the system cannot be reached.
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.index.testimpact.ManualSapTestInfo;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Starts and stops the user-specific recording of test-wise coverage in the SAP
 * system that a project reads from. The recording is limited to the coverage
 * namespaces of the SAP connection. Calling the SAP system is not part of this
 * build, so starting and stopping fail, telling why.
 */
public class SapTestwiseCoverageCommunicator {

	/** The configuration ID of the SAP connection. */
	private final String configurationId;

	/** The SAP connection. */
	private final AbapSystemDescription abapSystemDescription;

	/**
	 * Constructor. Throws a {@link BadRequestException} if no SAP user is given or
	 * the project does not read from exactly one configured SAP connection.
	 */
	public SapTestwiseCoverageCommunicator(InternalProjectId projectId, String sapUser, IndexLayer indexLayer)
			throws StorageException, BadRequestException {
		if (StringUtils.isEmpty(sapUser)) {
			throw new BadRequestException("An SAP user must be given.");
		}
		Set<String> configurationIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class), indexLayer.openMetaIndex(projectId));
		if (configurationIds.size() != 1) {
			throw new BadRequestException("The project must read from exactly one SAP connection, but reads from "
					+ configurationIds.size() + ".");
		}
		configurationId = configurationIds.iterator().next();
		abapSystemDescription = AbapSystemDescription.getInstanceFromOptionIndex(configurationId,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
		if (abapSystemDescription == null) {
			throw new BadRequestException("No SAP connection configured with ID '" + configurationId + "'.");
		}
	}

	/** Starts the coverage recording for the user and returns the answer of the SAP system. */
	public String startCoverageRecordingForUser() throws SapSystemCommunicationException {
		throw AbapRepositoryUtil.createNotConnectableException(configurationId);
	}

	/**
	 * Stops the coverage recording of the test for the user and returns the answer
	 * of the SAP system.
	 * 
	 * @param discardCoverage
	 *            whether the recorded coverage is dropped instead of kept for
	 *            pickup.
	 */
	public String stopCoverageRecordingForUser(ManualSapTestInfo testInfo, boolean discardCoverage)
			throws SapSystemCommunicationException {
		throw AbapRepositoryUtil.createNotConnectableException(configurationId);
	}

	/** Returns the namespaces of which coverage is recorded (all if empty). */
	public List<String> getIncludedNamespaces() {
		return abapSystemDescription.getIncludedNamespaces();
	}

	/** Returns the namespaces of which no coverage is recorded. */
	public List<String> getExcludedNamespaces() {
		return abapSystemDescription.getExcludedNamespaces();
	}
}
