package com.melnevo.service.testgap.upload;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

/**
 * The options of an upload whose commit is found through a program version (e.g. of a .NET or JavaScript build) that
 * was uploaded before, instead of being given directly.
 */
public class VersionBasedExternalUploadServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** The program version. */
	private String version;

	/** @see #version */
	public String getVersion() {
		return version;
	}

	/** @see #version */
	public void setVersion(String version) {
		this.version = version;
	}
}
