package com.melnevo.service.audit.benchmark;

/** The attributes of a system description file (see {@link SystemDescriptionReader}). */
public enum ESystemDescriptionAttribute {

	/** The name of the system or of a tag. */
	NAME,

	/** The company owning the system. */
	COMPANY,

	/** The main language of the system. */
	LANGUAGE,

	/** The version of the system. */
	VERSION,

	/** The date of the version (yyyy-MM-dd). */
	DATE,

	/** The domain of the system. */
	DOMAIN,

	/** The value of a tag. */
	VALUE
}
