package com.melnevo.index.testgap.dotnet;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

/**
 * Reads the method mappings of .NET debug info in the portable PDB format (ECMA-335 metadata with the debug tables
 * Document and MethodDebugInformation): for each method, the document and the lines its sequence points cover. A
 * method is keyed by its assembly, the name of the PDB file without extension, and its MethodDef metadata token.
 */
public final class MethodMappingUtils {

	/** The signature of a metadata root, "BSJB". */
	private static final int METADATA_SIGNATURE = 0x424A5342;

	/** The number of the Document table. */
	private static final int DOCUMENT_TABLE = 0x30;

	/** The number of the MethodDebugInformation table. */
	private static final int METHOD_DEBUG_INFORMATION_TABLE = 0x31;

	/** The table part of MethodDef tokens. */
	private static final int METHOD_DEF_TOKEN = 0x06000000;

	/** Reads the mappings of the symbol files (by file name) and stores them in the index. */
	public static void extractAndStoreMethodMappings(PairList<String, File> symbolFiles,
			DotNetMethodMappingIndex index) throws IOException, StorageException {
		PairList<String, SourceLocation> mappings = new PairList<>();
		for (int i = 0; i < symbolFiles.size(); i++) {
			String fileName = symbolFiles.getFirst(i);
			String assemblyName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
			readMappings(assemblyName, Files.readAllBytes(symbolFiles.getSecond(i).toPath()), mappings);
		}
		index.setValues(mappings);
	}

	/** Reads the mappings of a portable PDB into the list. */
	static void readMappings(String assemblyName, byte[] pdb, PairList<String, SourceLocation> mappings)
			throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(pdb).order(ByteOrder.LITTLE_ENDIAN);
		if (pdb.length < 16 || buffer.getInt(0) != METADATA_SIGNATURE) {
			throw new IOException("Not a portable PDB file (only that format of debug info is supported).");
		}
		Map<String, int[]> streams = readStreamHeaders(buffer);
		int[] tables = streams.get("#~");
		int[] blobs = streams.get("#Blob");
		if (tables == null || blobs == null) {
			throw new IOException("The PDB has no table or blob stream.");
		}

		buffer.position(tables[0] + 6);
		int heapSizes = buffer.get() & 0xFF;
		buffer.get();
		long valid = buffer.getLong();
		buffer.getLong();
		if ((valid & ((1L << DOCUMENT_TABLE) - 1)) != 0) {
			throw new IOException("The PDB holds type system tables; only portable PDB files are supported.");
		}
		Map<Integer, Integer> rowCounts = new HashMap<>();
		for (int table = 0; table < 64; table++) {
			if ((valid & (1L << table)) != 0) {
				rowCounts.put(table, buffer.getInt());
			}
		}
		int guidIndexSize = (heapSizes & 0x02) != 0 ? 4 : 2;
		int blobIndexSize = (heapSizes & 0x04) != 0 ? 4 : 2;
		int documentRows = rowCounts.getOrDefault(DOCUMENT_TABLE, 0);
		int documentIndexSize = documentRows < (1 << 16) ? 2 : 4;

		String[] documents = new String[documentRows + 1];
		for (int row = 1; row <= documentRows; row++) {
			int nameBlob = readIndex(buffer, blobIndexSize);
			buffer.position(buffer.position() + guidIndexSize + blobIndexSize + guidIndexSize);
			documents[row] = readDocumentName(buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN), blobs[0], nameBlob);
		}

		int methodRows = rowCounts.getOrDefault(METHOD_DEBUG_INFORMATION_TABLE, 0);
		for (int row = 1; row <= methodRows; row++) {
			int document = readIndex(buffer, documentIndexSize);
			int sequencePointsBlob = readIndex(buffer, blobIndexSize);
			if (sequencePointsBlob == 0) {
				continue;
			}
			SourceLocation location = readSequencePoints(ByteBuffer.wrap(pdb), blobs[0] + sequencePointsBlob,
					document, documents);
			if (location != null) {
				mappings.add(DotNetMethodMappingIndex.makeKey(assemblyName, METHOD_DEF_TOKEN | row), location);
			}
		}
	}

	/** Reads the stream headers of the metadata root: offset (absolute) and size by name. */
	private static Map<String, int[]> readStreamHeaders(ByteBuffer buffer) {
		buffer.position(12);
		int versionLength = buffer.getInt();
		buffer.position(16 + versionLength + 2);
		int streamCount = buffer.getShort() & 0xFFFF;
		Map<String, int[]> streams = new HashMap<>();
		for (int i = 0; i < streamCount; i++) {
			int offset = buffer.getInt();
			int size = buffer.getInt();
			StringBuilder name = new StringBuilder();
			int start = buffer.position();
			byte character;
			while ((character = buffer.get()) != 0) {
				name.append((char) character);
			}
			buffer.position(start + ((buffer.position() - start + 3) & ~3));
			streams.put(name.toString(), new int[] { offset, size });
		}
		return streams;
	}

	/** Reads a heap or table index of the size. */
	private static int readIndex(ByteBuffer buffer, int size) {
		if (size == 2) {
			return buffer.getShort() & 0xFFFF;
		}
		return buffer.getInt();
	}

	/** Reads a document name blob: a separator and the blob indexes of the UTF-8 parts. */
	private static String readDocumentName(ByteBuffer buffer, int blobHeap, int nameBlob) {
		buffer.position(blobHeap + nameBlob);
		int end = readCompressedUnsigned(buffer) + buffer.position();
		char separator = (char) (buffer.get() & 0xFF);
		StringBuilder name = new StringBuilder();
		boolean first = true;
		while (buffer.position() < end) {
			if (!first && separator != 0) {
				name.append(separator);
			}
			first = false;
			int partBlob = readCompressedUnsigned(buffer);
			if (partBlob != 0) {
				ByteBuffer part = buffer.duplicate();
				part.position(blobHeap + partBlob);
				byte[] bytes = new byte[readCompressedUnsigned(part)];
				part.get(bytes);
				name.append(new String(bytes, StandardCharsets.UTF_8));
			}
		}
		return name.toString().replace('\\', '/');
	}

	/**
	 * Reads a sequence points blob and returns the lines of the method's visible sequence points in its first
	 * document, or null if it has none.
	 */
	private static SourceLocation readSequencePoints(ByteBuffer buffer, int blobStart, int document,
			String[] documents) {
		buffer.position(blobStart);
		int end = readCompressedUnsigned(buffer) + buffer.position();
		readCompressedUnsigned(buffer);
		int currentDocument = document;
		if (currentDocument == 0) {
			currentDocument = readCompressedUnsigned(buffer);
		}
		int methodDocument = currentDocument;
		int startLine = -1;
		int startColumn = 0;
		int minLine = Integer.MAX_VALUE;
		int maxLine = Integer.MIN_VALUE;
		boolean firstRecord = true;
		while (buffer.position() < end) {
			int ilOffsetDelta = readCompressedUnsigned(buffer);
			if (!firstRecord && ilOffsetDelta == 0) {
				currentDocument = readCompressedUnsigned(buffer);
				continue;
			}
			firstRecord = false;
			int lineDelta = readCompressedUnsigned(buffer);
			int columnDelta = lineDelta == 0 ? readCompressedUnsigned(buffer) : readCompressedSigned(buffer);
			if (lineDelta == 0 && columnDelta == 0) {
				continue;
			}
			if (startLine < 0) {
				startLine = readCompressedUnsigned(buffer);
				startColumn = readCompressedUnsigned(buffer);
			} else {
				startLine += readCompressedSigned(buffer);
				startColumn += readCompressedSigned(buffer);
			}
			if (currentDocument == methodDocument) {
				minLine = Math.min(minLine, startLine);
				maxLine = Math.max(maxLine, startLine + lineDelta);
			}
		}
		if (minLine > maxLine || methodDocument <= 0 || methodDocument >= documents.length) {
			return null;
		}
		return new SourceLocation(documents[methodDocument], minLine, maxLine);
	}

	/** Reads a compressed unsigned integer (ECMA-335 II.23.2). */
	private static int readCompressedUnsigned(ByteBuffer buffer) {
		int first = buffer.get() & 0xFF;
		if ((first & 0x80) == 0) {
			return first;
		}
		if ((first & 0xC0) == 0x80) {
			return ((first & 0x3F) << 8) | (buffer.get() & 0xFF);
		}
		return ((first & 0x1F) << 24) | ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFF) << 8)
				| (buffer.get() & 0xFF);
	}

	/** Reads a compressed signed integer (ECMA-335 II.23.2): the sign is in the lowest bit. */
	private static int readCompressedSigned(ByteBuffer buffer) {
		int first = buffer.get(buffer.position()) & 0xFF;
		int value = readCompressedUnsigned(buffer);
		int signOffset;
		if ((first & 0x80) == 0) {
			signOffset = 0x40;
		} else if ((first & 0xC0) == 0x80) {
			signOffset = 0x2000;
		} else {
			signOffset = 0x10000000;
		}
		if ((value & 1) == 0) {
			return value >> 1;
		}
		return (value >> 1) - signOffset;
	}

	/** Instances are never created; all members are static. */
	private MethodMappingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
