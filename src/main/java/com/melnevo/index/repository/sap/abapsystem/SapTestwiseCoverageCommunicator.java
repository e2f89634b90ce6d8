package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapRfcClient;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;
import com.melnevo.index.testimpact.ManualSapTestInfo;

import jakarta.ws.rs.BadRequestException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * namespaces of the SAP connection; a stopped recording is kept in the SAP system
 * as the coverage of the test, until it is loaded.
 */
public class SapTestwiseCoverageCommunicator {

	/** The configuration ID of the SAP connection. */
	private final String configurationId;

	/** The SAP connection. */
	private final AbapSystemDescription abapSystemDescription;

	/** The SAP user whose coverage is recorded. */
	private final String sapUser;

	/**
	 * Constructor. Throws a {@link BadRequestException} if no SAP user is given or
	 * the project does not read from exactly one configured SAP connection.
	 */
	public SapTestwiseCoverageCommunicator(InternalProjectId projectId, String sapUser, IndexLayer indexLayer)
			throws StorageException, BadRequestException {
		if (StringUtils.isEmpty(sapUser)) {
			throw new BadRequestException("An SAP user must be given.");
		}
		this.sapUser = sapUser;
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
		return getClient().call("coverage-start", Map.of("user", sapUser, "includedNamespaces",
				getIncludedNamespaces(), "excludedNamespaces", getExcludedNamespaces())).path("message").asText();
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
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("user", sapUser);
		parameters.put("recordingId", testInfo.makeKey());
		parameters.put("testName", testInfo.getTestName());
		parameters.put("result", testInfo.getResult());
		parameters.put("durationMillis", testInfo.getDuration(System.currentTimeMillis()));
		parameters.put("discard", discardCoverage);
		return getClient().call("coverage-stop", parameters).path("message").asText();
	}

	/**
	 * Returns the coverage that the SAP system recorded for the stopped test: its name, result and duration
	 * ("testName", "result", "durationMillis"), the executed ABAP methods or lines ("covered", each
	 * "&lt;uniform path&gt;:&lt;method name or line&gt;") and the log of the recording ("log").
	 */
	public JsonNode loadRecordedCoverage(ManualSapTestInfo testInfo) throws SapSystemCommunicationException {
		return getClient().call("coverage-result", Map.of("user", sapUser, "recordingId", testInfo.makeKey()));
	}

	/** Returns the client of the SAP system. */
	private SapRfcClient getClient() {
		return new SapRfcClient(configurationId, abapSystemDescription);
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
