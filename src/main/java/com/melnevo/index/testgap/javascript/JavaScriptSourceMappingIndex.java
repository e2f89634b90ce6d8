package com.melnevo.index.testgap.javascript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The decoded source maps of the generated JavaScript files of each program version: per version and generated file
 * (see {@link #makeKey}), the mapping segments from generated positions to original source lines.
 */
@Index(name = JavaScriptSourceMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class JavaScriptSourceMappingIndex extends SerializationBasedValueIndex<ArrayList<JavaScriptSourceMappingIndex.MappingSegment>>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "js-source-mappings";

	/** Separates the version from the generated file in a key. */
	private static final String KEY_SEPARATOR = "\0";

	/** Constructor. */
	public JavaScriptSourceMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the key of a generated file of a program version. */
	public static String makeKey(String version, String generatedFile) {
		return version + KEY_SEPARATOR + generatedFile;
	}

	/** Returns the mapping segments of the generated file of the version; empty if it has no source map. */
	public List<MappingSegment> getMappingSegments(String version, String generatedFile) throws StorageException {
		List<MappingSegment> segments = getValue(makeKey(version, generatedFile));
		if (segments == null) {
			return new ArrayList<>();
		}
		return segments;
	}

	/**
	 * A segment of a source map: a position in the generated file (1-based line, 0-based column) and the line of
	 * the original source it stems from.
	 */
	public record MappingSegment(int generatedLine, int generatedColumn, String originalSource, int originalLine)
			implements Serializable {

		/** Returns whether the segment lies in the generated range, bounds included. */
		public boolean isWithin(int startLine, int startColumn, int endLine, int endColumn) {
			boolean afterStart = generatedLine > startLine
					|| (generatedLine == startLine && generatedColumn >= startColumn);
			boolean beforeEnd = generatedLine < endLine || (generatedLine == endLine && generatedColumn <= endColumn);
			return afterStart && beforeEnd;
		}
	}
}
