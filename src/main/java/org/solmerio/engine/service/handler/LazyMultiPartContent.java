package org.solmerio.engine.service.handler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.Part;

import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.MarkableFileInputStream;
import org.eclipse.jetty.util.MultiPartInputStreamParser;

/**
 * Represents multipart content (can also be used for "standard" streaming of
 * binary payload) received by a service call. The data is only loaded on
 * request, which avoids situations in which large payloads exhaust the
 * available memory.
 */
public class LazyMultiPartContent {

	/** Default file name to use if no file name is given. */
	private static final String DEFAULT_FILE_NAME = "multipart";

	/**
	 * The part, or null if the content was created from a byte array.
	 */
	private final Part part;

	/** Loaded data. */
	private byte[] loadedData;

	/** Constructor. */
	LazyMultiPartContent(Part part) {
		this.part = part;
	}
	
	
	/** Constructor. Use this when the entirety of the payload exists in the
	 * internal service process already. Do NOT use this when the payload is
	 * transferred via HTTP, since that would have already loaded the
	 * content into RAM (making the lazy loading pointless).
	*/
	public LazyMultiPartContent(byte[] data) {
		this.part = null;
		this.loadedData = data;
	}
	
	
	/**
	 * Returns the payload as byte array. Loads the content if not loaded
	 * before.
	 */
	public byte[] asByteArray() throws InternalServiceException {
		// Once loaded, the bytes are cached, so the part is read at most once through this method.
		if (loadedData == null) {
			try (InputStream input = part.getInputStream()) {
				loadedData = FileSystemUtils.readStreamBinary(input);
			} catch (IOException e) {
				throw new InternalServiceException(
						"Failed to read multipart data.", e);
			} finally {
				try {					
					// The part's temporary storage is released whether reading succeeded or
					// failed. Delete errors are swallowed so they do not replace the read outcome.
					part.delete();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return loadedData;
	}
	
	

	/**
	 * Returns the payload as string. Loads the content if not loaded before.
	 */
	public String asString() throws InternalServiceException {
		try {
			// Nothing is cached here. Repeated calls stream the content again unless asByteArray
			// ran before.
			return FileSystemUtils.readStreamUTF8(asStream());
		} catch (IOException e) {
			throw new InternalServiceException(
					"Failed to read multipart data.", e);
		}
	}

	/**
	 * Returns a stream for this payload. If the payload has not been loaded
	 * yet, it is streamed directly from the underlying multi part, which
	 * is more efficient for large data.
	 */
	public InputStream asStream() throws InternalServiceException {
		// Loaded bytes take priority because asByteArray has already deleted the part.
		if (loadedData != null) {
			return new ByteArrayInputStream(loadedData);
		}
		try {
			
			// If the part is backed by a file, read directly from that file
			if (part instanceof MultiPartInputStreamParser.MultiPart) {
				MultiPartInputStreamParser.MultiPart multiPart = (MultiPartInputStreamParser.MultiPart) part;
				// When the part has a backing file, reading that file directly avoids buffering it
				// in memory.
				if (multiPart.getFile() != null) {
					return new MarkableFileInputStream( 
							new FileInputStream(multiPart.getFile()));
				}
			}
			
			return part.getInputStream();
		} catch (IOException e) {
			throw new InternalServiceException(
					"Failed to open stream for multipart data.", e);
		}
	}

	/** Returns file name. Defaults to {@value #DEFAULT_FILE_NAME} as fallback. */
	public String getFilename() {
		if (part != null && part.getSubmittedFileName() != null) {
			// With a part present, the submitted name is returned if one was given. The default
			// applies to byte-array content and to parts without a submitted name.
			return part.getSubmittedFileName();
		}
		return DEFAULT_FILE_NAME;
	}

	/** Returns size of the data. */
	public long size() {
		if (part == null) {
			// Content built from a null array reports size 0.
			return loadedData == null ? 0 : loadedData.length;
		}
		return part.getSize();
	}
}
