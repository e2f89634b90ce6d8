// Stand-in for calls into an SAP system via the SAP JCo library (neither can be had here): such calls report that the system cannot be reached.
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;

import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;

/**
 * Access to the ABAP repository of an SAP system, which is called via RFC
 * through the SAP Java Connector (JCo). The connector is not shipped with the
 * server, and calling the SAP system is not part of this build: every call
 * reports that the system cannot be reached.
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
		throw createNotConnectableException(configurationId);
	}

	/** Returns the exception that tells that the SAP system of the given connection cannot be called. */
	/* package */ static SapSystemCommunicationException createNotConnectableException(String configurationId) {
		if (!JcoReflectionUtils.isJCoLibraryLoaded()) {
			return new SapSystemCommunicationException("Cannot call the SAP system of connection '" + configurationId
					+ "': the SAP JCo library is not loaded.");
		}
		return new SapSystemCommunicationException("Cannot call the SAP system of connection '" + configurationId
				+ "': calls to SAP systems via JCo are not supported by this server.");
	}
}
