package com.melnevo.index.repository.sap.abapsystem;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The versions of an SAP system and of the connector installed there. */
@IndexValueClass
public class SapVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ABAP version of the SAP system. */
	private final String abapVersion;

	/** The version of the connector installed in the SAP system. */
	private final String connectorVersion;

	/** Constructor. */
	public SapVersion(String abapVersion, String connectorVersion) {
		this.abapVersion = abapVersion;
		this.connectorVersion = connectorVersion;
	}

	/** @see #abapVersion */
	public String getAbapVersion() {
		return abapVersion;
	}

	/** @see #connectorVersion */
	public String getConnectorVersion() {
		return connectorVersion;
	}
}
