package com.melnevo.index.repository.sap.abapsystem.rfc;

import org.solmerio.engine.core.core.SolmeRioException;

/** Signals that an SAP system could not be called (via RFC) or answered with an error. */
public class SapSystemCommunicationException extends SolmeRioException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SapSystemCommunicationException(String message) {
		super(message);
	}
}
