package org.solmerio.engine.service.api.util;

/** A part of a multipart request read into memory: its file name and content. */
public class BodyPartWrapper implements IExternalUploadRequestPart {

	/** The file name given in the content disposition (may be null). */
	private final String fileName;

	/** The content of the part. */
	private final String bodyPart;

	/** Constructor. */
	public BodyPartWrapper(String fileName, String bodyPart) {
		this.fileName = fileName;
		this.bodyPart = bodyPart;
	}

	/** Returns the file name given in the content disposition (may be null). */
	public String getFileName() {
		return fileName;
	}

	/** Returns the content of the part. */
	public String getBodyPart() {
		return bodyPart;
	}
}
