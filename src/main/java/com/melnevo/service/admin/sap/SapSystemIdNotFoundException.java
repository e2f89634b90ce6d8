package com.melnevo.service.admin.sap;

import jakarta.ws.rs.NotFoundException;

/** Thrown (as HTTP 404) if no project uses a SAP system id, or a project has none. */
public class SapSystemIdNotFoundException extends NotFoundException {

	private static final long serialVersionUID = 1L;

	/** Constructor with the SAP system id or a message naming it. */
	public SapSystemIdNotFoundException(String message) {
		super(message);
	}
}
