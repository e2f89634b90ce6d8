package org.solmerio.engine.service.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.ws.rs.core.StreamingOutput;

import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wrapper around a result from an HTTP query that contains a file path and
 * mimetype plus an input stream with the content of the file.
 */
public class BufferedHttpResult extends HttpResult {

	/** The buffered payload for the API */
	private final BufferedInputStream bufferedPayload;

	/** The source file where the buffered payload came from. */
	private final File payloadFile;

	/** Whether the file for the payload should be deleted after the request. */
	private final boolean deleteFileAfterRequest;

	/**
	 * @param statusCode
	 *            The status code for the result.
	 * @param mimeType
	 *            The mime type for the result.
	 * @param bufferedPayload
	 *            The stream with the result.
	 * @param deleteFileAfterRequest
	 *            Whether the file should be deleted after it has been read.
	 */
	public BufferedHttpResult(int statusCode, EMimeType mimeType, BufferedInputStream bufferedPayload, File file,
			boolean deleteFileAfterRequest, Map<String, String> customHeaders) {
		super(statusCode, mimeType, true, null, customHeaders);
		this.bufferedPayload = bufferedPayload;
		payloadFile = file;
		this.deleteFileAfterRequest = deleteFileAfterRequest;
	}

	/**
	 * Constructor for 200 status code.
	 */
	public BufferedHttpResult(EMimeType mimeType, BufferedInputStream bufferedPayload, File file,
			boolean deleteFileAfterRequest, Map<String, String> customHeaders) {
		this(200, mimeType, bufferedPayload, file, deleteFileAfterRequest, customHeaders);
	}

	@Override
	public HttpResult createWithStatusCode(int newStatusCode) {
		// The copy shares the same stream and file. Whichever result is read first consumes the
		// stream, and with deletion enabled it also removes the file.
		return new BufferedHttpResult(newStatusCode, mimeType, bufferedPayload, payloadFile,
				deleteFileAfterRequest, getCustomHeadersAsCopy());
	}

	/**
	 * Returns a {@link StreamingOutput} for this entity for inclusion in the
	 * response. Also handles temporary file deletion if necessary.
	 */
	@Override
	protected StreamingOutput getEntity() {
		return outputstream -> {
			// The stream is read to its end exactly once. The stream is closed and the file is
			// deleted even if the copy throws.
			try {
				FileSystemUtils.copy(bufferedPayload, outputstream);
			} finally {
				bufferedPayload.close();

				if (deleteFileAfterRequest) {
					Path path = payloadFile.toPath();
					// Files.delete throws if the file is already gone, and the IOException leaves this
					// StreamingOutput.
					Files.delete(path);
				}
			}
		};
	}

	@Override
	public String calculateContentHash() {
		return calculateHash(this, getCurrentPayload());
	}

	/**
	 * This reads the stream to its end between a mark and a reset, so a later read (the entity
	 * included) still gets the bytes.
	 */
	private byte[] getCurrentPayload() {
		try {
			bufferedPayload.mark(Integer.MAX_VALUE);
			try (ByteArrayOutputStream contents = new ByteArrayOutputStream()) {
				FileSystemUtils.copy(bufferedPayload, contents);
				return contents.toByteArray();
			} finally {
				bufferedPayload.reset();
			}
		} catch (IOException e) {
			// A read failure gives an empty payload, so the hash and the text describe empty
			// content instead of failing.
			LOGGER.error("Reading buffered http result payload failed.", e);
			return new byte[0];
		}
	}

	@Override
	public String getTextContent() {
		return StringUtils.bytesToString(getCurrentPayload());
	}

}
