// Stand-in for Jetty 9's MultiPartInputStreamParser (absent from the served Jetty 11): multipart/form-data over javax.servlet.
package org.eclipse.jetty.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

/**
 * Parses a multipart/form-data request body into parts. The body is read once, on the first request for parts;
 * the content of a part is kept in memory up to the configured file size threshold and written to a temporary file
 * beyond it.
 */
public class MultiPartInputStreamParser {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)",
			Pattern.CASE_INSENSITIVE);

	private final InputStream in;

	private final String contentType;

	private final MultipartConfigElement config;

	private final File tmpDir;

	private List<Part> parts;

	/** Constructor; the temporary directory is the config's location, or contextTmpDir if it has none. */
	public MultiPartInputStreamParser(InputStream in, String contentType, MultipartConfigElement config,
			File contextTmpDir) {
		this.in = in;
		this.contentType = contentType;
		this.config = config == null ? new MultipartConfigElement("") : config;
		File location = this.config.getLocation().isEmpty() ? null : new File(this.config.getLocation());
		if (location != null && !location.isAbsolute() && contextTmpDir != null) {
			location = new File(contextTmpDir, this.config.getLocation());
		}
		this.tmpDir = location != null ? location
				: contextTmpDir != null ? contextTmpDir : new File(System.getProperty("java.io.tmpdir"));
	}

	/** Returns all parts. */
	public synchronized Collection<Part> getParts() throws IOException {
		if (parts == null) {
			parts = parse();
		}
		return Collections.unmodifiableList(parts);
	}

	/** Returns the first part with the given name, or null. */
	public Part getPart(String name) throws IOException {
		for (Part part : getParts()) {
			if (part.getName().equals(name)) {
				return part;
			}
		}
		return null;
	}

	/** Deletes the temporary files of all parts. */
	public synchronized void deleteParts() throws IOException {
		if (parts != null) {
			for (Part part : parts) {
				part.delete();
			}
		}
	}

	private List<Part> parse() throws IOException {
		Matcher matcher = contentType == null ? null : BOUNDARY.matcher(contentType);
		// A missing or non-multipart content type throws IOException here, whereas Jetty 9 parses
		// nothing for it and returns an empty collection of parts.
		if (matcher == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")
				|| !matcher.find()) {
			throw new IOException("Not a multipart/form-data content type with boundary: " + contentType);
		}
		String boundary = matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
		CountingStream input = new CountingStream(in, config.getMaxRequestSize());
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		skipTo(input, delimiter);
		List<Part> result = new ArrayList<>();
		while (true) {
			int first = input.read();
			int second = input.read();
			if (first == '-' && second == '-') {
				return result;
			}
			if (first != '\r' || second != '\n') {
				throw new IOException("Malformed multipart body: no line break after the boundary");
			}
			MultiPart part = new MultiPart(readHeaders(input));
			try (PartOutput output = new PartOutput(part)) {
				if (!copyTo(input, delimiter, output)) {
					throw new IOException("Malformed multipart body: missing closing boundary");
				}
			}
			result.add(part);
		}
	}

	private static Map<String, String> readHeaders(InputStream input) throws IOException {
		Map<String, String> headers = new LinkedHashMap<>();
		while (true) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int previous = -1;
			int current;
			while ((current = input.read()) != -1 && !(previous == '\r' && current == '\n')) {
				if (previous != -1) {
					line.write(previous);
				}
				previous = current;
			}
			if (current == -1) {
				throw new IOException("Malformed multipart body: unterminated part headers");
			}
			String text = line.toString(StandardCharsets.UTF_8);
			if (text.isEmpty()) {
				return headers;
			}
			int colon = text.indexOf(':');
			if (colon > 0) {
				// A header repeated within one part keeps only its last value in this stub, so
				// getHeader and getHeaders give that single value; Jetty 9 keeps every value, with
				// getHeader giving the first and getHeaders all of them.
				headers.put(text.substring(0, colon).strip().toLowerCase(Locale.ROOT), text.substring(colon + 1).strip());
			}
		}
	}

	/** Skips to after the first delimiter; at the start, the delimiter's leading line break is optional. */
	private static void skipTo(InputStream input, byte[] delimiter) throws IOException {
		InputStream withLineBreak = new SequenceInputStream(new ByteArrayInputStream(new byte[] { '\r', '\n' }),
				input);
		if (!copyTo(withLineBreak, delimiter, OutputStream.nullOutputStream())) {
			throw new IOException("Malformed multipart body: no boundary found");
		}
	}

	/**
	 * Copies the input to the output up to the delimiter, which is consumed but not copied (KMP matching, so the
	 * input is read only once). Returns false if the input ends before the delimiter.
	 */
	private static boolean copyTo(InputStream input, byte[] delimiter, OutputStream output) throws IOException {
		int[] failure = new int[delimiter.length];
		for (int i = 1, k = 0; i < delimiter.length; i++) {
			while (k > 0 && delimiter[i] != delimiter[k]) {
				k = failure[k - 1];
			}
			if (delimiter[i] == delimiter[k]) {
				k++;
			}
			failure[i] = k;
		}
		int matched = 0;
		int current;
		while ((current = input.read()) != -1) {
			while (matched > 0 && (byte) current != delimiter[matched]) {
				int fallback = failure[matched - 1];
				output.write(delimiter, 0, matched - fallback);
				matched = fallback;
			}
			if ((byte) current == delimiter[matched]) {
				matched++;
				if (matched == delimiter.length) {
					return true;
				}
			} else {
				output.write(current);
			}
		}
		output.write(delimiter, 0, matched);
		return false;
	}

	/** Counts the bytes read and enforces the maximum request size. */
	private static class CountingStream extends BufferedInputStream {

		private final long maxSize;

		private long count = 0;

		private CountingStream(InputStream in, long maxSize) {
			super(in, 8192);
			this.maxSize = maxSize;
		}

		@Override
		public synchronized int read() throws IOException {
			int result = super.read();
			if (result != -1 && maxSize > 0 && ++count > maxSize) {
				throw new IllegalStateException("Request exceeds the maximum size of " + maxSize + " bytes");
			}
			return result;
		}

		@Override
		public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
			int read = 0;
			while (read < length) {
				int next = read();
				if (next == -1) {
					return read == 0 ? -1 : read;
				}
				buffer[offset + read++] = (byte) next;
			}
			return read;
		}
	}

	/** Writes a part's content to memory and beyond the threshold to a temporary file. */
	private class PartOutput extends OutputStream {

		private final MultiPart part;

		private final ByteArrayOutputStream memory = new ByteArrayOutputStream();

		private OutputStream file;

		private PartOutput(MultiPart part) {
			this.part = part;
		}

		@Override
		public void write(int b) throws IOException {
			part.size++;
			if (config.getMaxFileSize() > 0 && part.size > config.getMaxFileSize()) {
				throw new IllegalStateException("Part " + part.name + " exceeds the maximum size of "
						+ config.getMaxFileSize() + " bytes");
			}
			if (file == null && part.size > config.getFileSizeThreshold()) {
				Files.createDirectories(tmpDir.toPath());
				part.file = File.createTempFile("MultiPart", "", tmpDir);
				file = new BufferedOutputStream(new FileOutputStream(part.file));
				memory.writeTo(file);
				memory.reset();
			}
			if (file != null) {
				file.write(b);
			} else {
				memory.write(b);
			}
		}

		@Override
		public void close() throws IOException {
			if (file != null) {
				file.close();
			} else {
				part.bytes = memory.toByteArray();
			}
		}
	}

	/** A part of the body; its content is in memory or, if large, in the file given by {@link #getFile()}. */
	public static class MultiPart implements Part {

		private static final Pattern PARAMETER = Pattern
				.compile(";\\s*([\\w*-]+)\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;]*)");

		private final Map<String, String> headers;

		private final String name;

		private final String fileName;

		private long size = 0;

		private byte[] bytes;

		private File file;

		private MultiPart(Map<String, String> headers) throws IOException {
			this.headers = headers;
			String disposition = headers.getOrDefault("content-disposition", "");
			Map<String, String> parameters = new LinkedHashMap<>();
			Matcher matcher = PARAMETER.matcher(disposition);
			while (matcher.find()) {
				String value = matcher.group(3) != null ? matcher.group(3).replaceAll("\\\\(.)", "$1")
						: matcher.group(2).strip();
				parameters.put(matcher.group(1).toLowerCase(Locale.ROOT), value);
			}
			if (!parameters.containsKey("name")) {
				throw new IOException("Multipart part without name: " + disposition);
			}
			this.name = parameters.get("name");
			this.fileName = parameters.get("filename");
		}

		/** Returns the temporary file holding the content, or null if the content is in memory. */
		public File getFile() {
			return file;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			if (file != null) {
				return new FileInputStream(file);
			}
			return new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
		}

		@Override
		public String getContentType() {
			return headers.get("content-type");
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getSubmittedFileName() {
			return fileName;
		}

		@Override
		public long getSize() {
			return size;
		}

		@Override
		public void write(String targetFileName) throws IOException {
			File target = new File(targetFileName);
			// This stub copies the content and leaves any temporary file in place, with a relative
			// name resolving against the working directory when the content is in memory. Jetty 9
			// instead moves the temporary file to the sibling name and then refers to the moved
			// file, or writes in-memory content under the temporary directory.
			if (!target.isAbsolute() && file != null) {
				target = new File(file.getParentFile(), targetFileName);
			}
			try (InputStream content = getInputStream()) {
				Files.copy(content, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}

		@Override
		public void delete() throws IOException {
			if (file != null) {
				Files.deleteIfExists(file.toPath());
				file = null;
			}
			bytes = null;
		}

		@Override
		public String getHeader(String headerName) {
			return headers.get(headerName.toLowerCase(Locale.ROOT));
		}

		@Override
		public Collection<String> getHeaders(String headerName) {
			String value = getHeader(headerName);
			return value == null ? Collections.emptyList() : Collections.singletonList(value);
		}

		@Override
		public Collection<String> getHeaderNames() {
			return Collections.unmodifiableSet(headers.keySet());
		}
	}
}
