package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapRfcClient;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.index.option.ServerOptionIndex;

/**
 * Access to the ABAP repository of an SAP system through the functions the system offers ({@link SapRfcClient}):
 * the versions of its ABAP objects and their sources, its own versions, and the history ID lock flag that the system
 * sets while an export of its changes is active.
 */
public class AbapRepositoryUtil {

	/** The sy-subrc with which the SAP system reports that the lock flag was cleared. */
	public static final int CLEAR_LOCK_SUCCESS_RETURN_CODE = 0;

	/**
	 * Clears the history ID lock flag that the SAP system sets while an export is
	 * active, and returns the sy-subrc of the update in the SAP system.
	 */
	public static int clearAbapHistoryIdLock(String configurationId, ServerOptionIndex serverOptionIndex,
			AbapSystemDescription abapSystemDescription) throws SapSystemCommunicationException {
		return setHistoryIdLock(configurationId, abapSystemDescription, false);
	}

	/**
	 * Sets (or clears) the history ID lock flag and returns the sy-subrc: setting it fails with a non-zero code while
	 * it is set already.
	 */
	/* package */ static int setHistoryIdLock(String configurationId, AbapSystemDescription abapSystemDescription,
			boolean set) throws SapSystemCommunicationException {
		return new SapRfcClient(configurationId, abapSystemDescription).call("history-lock", Map.of("set", set))
				.path("subrc").asInt();
	}

	/** Returns the versions of the SAP system and of the connector installed there. */
	/* package */ static SapVersion readSapVersion(String configurationId, AbapSystemDescription abapSystemDescription)
			throws SapSystemCommunicationException {
		JsonNode answer = new SapRfcClient(configurationId, abapSystemDescription).call("system-info", Map.of());
		return new SapVersion(answer.path("abapVersion").asText(), answer.path("connectorVersion").asText());
	}

	/**
	 * Returns the versions of the ABAP objects of the SAP system: the times (milliseconds since 1970) at which each
	 * was saved, by the uniform path of the object ({@code <package>/<type>/<name>.abap}).
	 */
	/* package */ static Map<String, TreeSet<Long>> readObjectVersions(String configurationId,
			AbapSystemDescription abapSystemDescription) throws SapSystemCommunicationException {
		JsonNode objects = new SapRfcClient(configurationId, abapSystemDescription).call("object-versions", Map.of())
				.path("objects");
		Map<String, TreeSet<Long>> versions = new TreeMap<>();
		for (Iterator<Entry<String, JsonNode>> entries = objects.fields(); entries.hasNext();) {
			Entry<String, JsonNode> entry = entries.next();
			TreeSet<Long> timestamps = new TreeSet<>();
			entry.getValue().forEach(timestamp -> timestamps.add(timestamp.asLong()));
			versions.put(entry.getKey(), timestamps);
		}
		return versions;
	}

	/** Returns the source of the version (the time it was saved) of the ABAP object at the uniform path. */
	/* package */ static String readObjectSource(String configurationId, AbapSystemDescription abapSystemDescription,
			String uniformPath, long version) throws SapSystemCommunicationException {
		return new SapRfcClient(configurationId, abapSystemDescription)
				.call("object-source", Map.of("path", uniformPath, "version", version)).path("source").asText();
	}
}
