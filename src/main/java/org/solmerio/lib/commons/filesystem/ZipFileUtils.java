package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Helpers for ZIP files.
 */
public final class ZipFileUtils {

	/** The number of characters written at once by {@link #writeZipEntry(ZipOutputStream, String, String)}. */
	public static final int CHAR_CHUNK_SIZE = 1024 * 1024;

	private ZipFileUtils() {
		// static helpers only
	}

	/** Writes the content as a UTF-8 entry of the given name. The stream stays open. */
	public static void writeZipEntry(ZipOutputStream zipStream, String entryName, String content) throws IOException {
		zipStream.putNextEntry(new ZipEntry(entryName));
		Writer writer = new OutputStreamWriter(zipStream, StandardCharsets.UTF_8);
		for (int start = 0; start < content.length(); start += CHAR_CHUNK_SIZE) {
			writer.write(content, start, Math.min(CHAR_CHUNK_SIZE, content.length() - start));
		}
		writer.flush();
		zipStream.closeEntry();
	}

	/** Writes the content as a UTF-8 entry of the given name into a Commons Compress archive. The stream stays open. */
	public static void writeZipEntry(ZipArchiveOutputStream zipStream, String entryName, String content)
			throws IOException {
		zipStream.putArchiveEntry(new ZipArchiveEntry(entryName));
		zipStream.write(content.getBytes(StandardCharsets.UTF_8));
		zipStream.closeArchiveEntry();
	}

	/** Reads the entry of the given name as UTF-8 text. Throws an {@link IOException} if there is none. */
	public static String extractEntryAsString(ZipArchiveInputStream zipStream, String entryName) throws IOException {
		ArchiveEntry entry;
		while ((entry = zipStream.getNextEntry()) != null) {
			if (entry.getName().equals(entryName)) {
				return new String(zipStream.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		throw new IOException("No entry " + entryName + " in the ZIP file");
	}
}
