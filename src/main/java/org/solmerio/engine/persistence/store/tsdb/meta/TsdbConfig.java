package org.solmerio.engine.persistence.store.tsdb.meta;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.compression.IBlockCompressionLayer;
import org.solmerio.engine.persistence.store.tsdb.block.compression.LZ4BlockCompressionLayer;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;
import org.solmerio.engine.persistence.store.tsdb.value.compression.IValueCompressionLayer;
import org.solmerio.engine.persistence.store.tsdb.value.compression.LZ4ValueCompressionLayer;

/** Stores the configuration of the store. */
public class TsdbConfig {
	
	/** The maximal size of an individual block in bytes. */
	public static final int MAXIMAL_BLOCK_SIZE = 4096;

	/** The maximal byte size of a block file. */
	public static final long MAX_BLOCK_FILE_SIZE = 1024 * 1024 * 1024;
	
	/** The target size for each segment. */
	public static final int SEGMENT_SIZE = 16 * 1024 * 1024;
	
	/** Number of segments to preload for writing. */
	public static final int WRITE_SEGMENT_COUNT = 3;
	
	/** The maximal size of any key in bytes. */
	public static final int MAX_KEY_SIZE = 1024;
	
	/** Block compression layer to use for this engine instance. See {@link IBlockCompressionLayer}. */
	public static final Function<CompressionPerformanceData, IBlockCompressionLayer> BLOCK_COMPRESSION_LAYER = LZ4BlockCompressionLayer::new;

	/** Value compression layer to use for this engine instance. See {@link IValueCompressionLayer}. */
	public static final Function<CompressionPerformanceData, IValueCompressionLayer> VALUE_COMPRESSION_LAYER = LZ4ValueCompressionLayer::new;
	
	/** <code>true</code> if physical block validation should be used, false for logical block validation. */
	public static final boolean USE_PHYSICAL_VALIDATION = true;

	/** The filename the config gets stored under. */
	private static final String FILENAME = "CONFIG";
	
	/** Key for version. */
	private static final String VERSION_KEY = "version";
	
	/** Expected version. */
	private static final int CURRENT_VERSION = 1;
	
	/** Version of the database. */
	private int version = 0;
	
	/**
	 * canRead is false both for a missing file and for one that can't be read; either way defaults
	 * are written instead of read.
	 */
	public TsdbConfig(File baseDirectory) throws StorageException {
		File configFile = new File(baseDirectory, FILENAME);
		
		if (configFile.canRead()) {
			readConfig(configFile);
			// Only a config read from disk is checked; a freshly written one already holds
			// CURRENT_VERSION.
			checkVersion();
		} else {
			initializeDefaults();
			writeConfig(configFile);
			
		}
	}
	
	/** Reads a config from <code>configFile</code>. */
	private void readConfig(File configFile) throws StorageException {
		Properties properties = new Properties();
		// Reading as UTF-8 matches the charset used by writeConfig, so stored values round-trip.
		try (FileReader reader = new FileReader(configFile, StandardCharsets.UTF_8);) {
			properties.load(reader);
		} catch (IOException e) {
			throw new StorageException(e);
		}
		// A missing version key yields 0, which never equals CURRENT_VERSION, so checkVersion
		// fails; a non-numeric value throws NumberFormatException rather than StorageException.
		version = Integer.parseInt((String)properties.getOrDefault(VERSION_KEY, "0"));
	}

	/** Checks if the version matches. */
	private void checkVersion() throws StorageException {
		if (version != CURRENT_VERSION) {
			throw new StorageException("Version mismatch when opening database! Expected version " + CURRENT_VERSION + " bus was " + version);
		}
	}

	/** Sets the default set of options. */
	private void initializeDefaults() {
		version = CURRENT_VERSION;
	}

	/** Writes the config to <code>configFile</code>. */
	private void writeConfig(File configFile) throws StorageException {
		Properties properties = new Properties();
		properties.setProperty(VERSION_KEY, Integer.toString(version));
		
		try {
			// PrintWriter truncates an existing file, so the config is replaced, not appended to.
			try (PrintWriter writer = new PrintWriter(configFile, StandardCharsets.UTF_8);) {
				properties.store(writer, null);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
