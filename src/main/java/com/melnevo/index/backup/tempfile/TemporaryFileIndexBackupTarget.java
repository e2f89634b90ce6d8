package com.melnevo.index.backup.tempfile;

import com.melnevo.index.backup.TemporaryFileIndex;

import java.net.URI;

/**
 * Backup targets and sources inside the {@link TemporaryFileIndex}, addressed by URIs of the form
 * {@code tempfile:<file name>}.
 */
public class TemporaryFileIndexBackupTarget {

	/** The URI scheme of files in the temporary file index. */
	public static final String SCHEME = "tempfile";

	/** Returns the URI of the temporary file with the given name. */
	public static URI buildURI(String fileName) {
		return URI.create(SCHEME + ":" + fileName);
	}

	/** Whether the URI points into the temporary file index. */
	public static boolean isTemporaryFileURI(URI uri) {
		return SCHEME.equals(uri.getScheme());
	}

	/** Returns the name of the temporary file the URI points to. */
	public static String getFileName(URI uri) {
		return uri.getSchemeSpecificPart();
	}
}
