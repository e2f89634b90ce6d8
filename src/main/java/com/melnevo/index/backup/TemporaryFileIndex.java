package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores temporary files (e.g. uploaded or exported backups) in the global storage, so that every node of a cluster
 * can read them. The content of a file is stored in chunks; a descriptor is written when the file is complete.
 */
@Index(name = TemporaryFileIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class TemporaryFileIndex extends IndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "temporary-files";

	/** Prefix of the keys of the file descriptors. */
	private static final String DESCRIPTOR_PREFIX = "d\0";

	/** Prefix of the keys of the file chunks. */
	private static final String CHUNK_PREFIX = "c\0";

	/** Maximum size of a stored chunk of file content. */
	private static final int CHUNK_SIZE = 1024 * 1024;

	/** Constructor. */
	public TemporaryFileIndex(IStore store) {
		super(store);
	}

	/** Returns a new, unused file name. */
	public String getTemporaryFileName() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns a stream writing the file of the given name, replacing a file of the same name. The file exists once the
	 * stream is closed.
	 */
	public OutputStream writeFile(String fileName) throws StorageException {
		deleteFile(fileName);
		return new ChunkWritingOutputStream(fileName);
	}

	/** Returns whether a (completely written) file of the given name exists. */
	public boolean fileExists(String fileName) throws StorageException {
		return store.getWithString(DESCRIPTOR_PREFIX + fileName) != null;
	}

	/** Returns the descriptor of the file or <code>null</code> if there is no such file. */
	private TemporaryFileDescriptor getFileDescriptor(String fileName) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(DESCRIPTOR_PREFIX + fileName));
	}

	/** Returns a stream of the content of the file of the given name. */
	public InputStream readFile(String fileName) throws IOException {
		TemporaryFileDescriptor descriptor;
		try {
			descriptor = getFileDescriptor(fileName);
		} catch (StorageException e) {
			throw new IOException("Could not read temporary file " + fileName, e);
		}
		if (descriptor == null) {
			throw new IOException("Unknown temporary file " + fileName);
		}
		return new SequenceInputStream(new Enumeration<InputStream>() {

			/** Index of the next chunk. */
			private int nextChunk = 0;

			@Override
			public boolean hasMoreElements() {
				return nextChunk < descriptor.chunkCount;
			}

			@Override
			public InputStream nextElement() {
				try {
					return new ByteArrayInputStream(store.getWithString(chunkKey(fileName, nextChunk++)));
				} catch (StorageException e) {
					throw new IllegalStateException("Could not read temporary file " + fileName, e);
				}
			}
		});
	}

	/** Deletes the file of the given name with its content. Deleting a missing file does nothing. */
	public void deleteFile(String fileName) throws StorageException {
		store.removeWithString(DESCRIPTOR_PREFIX + fileName);
		store.removeByPrefix((CHUNK_PREFIX + fileName + "\0").getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the descriptors of all files. */
	public List<TemporaryFileDescriptor> listFiles() throws StorageException {
		List<TemporaryFileDescriptor> result = new ArrayList<>();
		for (byte[] value : store.getEntriesStartingWith(DESCRIPTOR_PREFIX).extractSecondList()) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}

	/** Returns the key of the chunk with the given number of the file. */
	private static String chunkKey(String fileName, int chunk) {
		return CHUNK_PREFIX + fileName + "\0" + String.format("%010d", chunk);
	}

	/** Output stream that stores full chunks as they are written and the descriptor on close. */
	private class ChunkWritingOutputStream extends OutputStream {

		/** The name of the written file. */
		private final String fileName;

		/** The time the file was created. */
		private final long creationTimestamp = System.currentTimeMillis();

		/** The buffer of the current chunk. */
		private final byte[] buffer = new byte[CHUNK_SIZE];

		/** The number of bytes in the buffer. */
		private int bufferedBytes = 0;

		/** The number of stored chunks. */
		private int chunkCount = 0;

		/** The number of bytes written. */
		private long size = 0;

		/** Whether the stream was closed. */
		private boolean closed = false;

		/** Constructor. */
		private ChunkWritingOutputStream(String fileName) {
			this.fileName = fileName;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			if (closed) {
				throw new IOException("Stream closed");
			}
			while (length > 0) {
				int count = Math.min(length, CHUNK_SIZE - bufferedBytes);
				System.arraycopy(bytes, offset, buffer, bufferedBytes, count);
				bufferedBytes += count;
				offset += count;
				length -= count;
				size += count;
				if (bufferedBytes == CHUNK_SIZE) {
					storeChunk();
				}
			}
		}

		/** Stores the buffered bytes as the next chunk. */
		private void storeChunk() throws IOException {
			try {
				store.putWithString(chunkKey(fileName, chunkCount), Arrays.copyOf(buffer, bufferedBytes));
			} catch (StorageException e) {
				throw new IOException("Could not write temporary file " + fileName, e);
			}
			chunkCount++;
			bufferedBytes = 0;
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			if (bufferedBytes > 0) {
				storeChunk();
			}
			try {
				store.putWithString(DESCRIPTOR_PREFIX + fileName, StorageUtils
						.serialize(new TemporaryFileDescriptor(fileName, size, creationTimestamp, chunkCount)));
			} catch (StorageException e) {
				throw new IOException("Could not write temporary file " + fileName, e);
			}
		}
	}

	/** Describes a stored temporary file. */
	@IndexValueClass
	public static class TemporaryFileDescriptor implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name of the file. */
		@JsonProperty("name")
		private final String name;

		/** The size of the file in bytes. */
		@JsonProperty("size")
		private final long size;

		/** The time the file was created (milliseconds since the epoch). */
		@JsonProperty("creationTimestamp")
		private final long creationTimestamp;

		/** The number of stored chunks. */
		@JsonIgnore
		private final int chunkCount;

		/** Constructor. */
		private TemporaryFileDescriptor(String name, long size, long creationTimestamp, int chunkCount) {
			this.name = name;
			this.size = size;
			this.creationTimestamp = creationTimestamp;
			this.chunkCount = chunkCount;
		}

		/** @see #name */
		public String getName() {
			return name;
		}

		/** @see #creationTimestamp */
		public long getCreationTimestamp() {
			return creationTimestamp;
		}
	}
}
