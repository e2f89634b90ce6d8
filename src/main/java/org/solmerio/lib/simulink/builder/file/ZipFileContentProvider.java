package org.solmerio.lib.simulink.builder.file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Provides the members of a zip archive (SLX models and SLDD data dictionaries are zip archives). */
public class ZipFileContentProvider implements ISimulinkFileContentProvider {

	/** The contents of the members by name. */
	private final Map<String, byte[]> contents = new LinkedHashMap<>();

	/** Reads all members of the archive. */
	public ZipFileContentProvider(byte[] archive) throws IOException {
		try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(archive))) {
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					contents.put(entry.getName(), zipStream.readAllBytes());
				}
			}
		}
		if (contents.isEmpty()) {
			throw new IOException("Not a zip archive or empty archive");
		}
	}

	@Override
	public Optional<byte[]> getNamedBinaryContent(String name) {
		return Optional.ofNullable(contents.get(name));
	}

	/** Returns the names of the members. */
	public Set<String> getNames() {
		return Collections.unmodifiableSet(contents.keySet());
	}
}
