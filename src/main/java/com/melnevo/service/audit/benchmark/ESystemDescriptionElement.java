package com.melnevo.service.audit.benchmark;

/** The elements of a system description file (see {@link SystemDescriptionReader}). */
public enum ESystemDescriptionElement {

	/** The root element. */
	SYSTEM,

	/** A tag (name and value) of the system. */
	TAG,

	/** The CQR parameters, one per line. */
	CQR_PARAMS
}
