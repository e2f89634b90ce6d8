package org.solmerio.engine.persistence.store.tsdb.debug;

import java.io.File;
import java.text.NumberFormat;

/** Base class for classes that analyze TSDB files. */
public abstract class TsdbAnalyzerBase {

	/** Format used for large numbers of bytes. */
	private static final NumberFormat LARGE_NUMBER_FORMAT = NumberFormat.getIntegerInstance();

	/** Format used for fractional numbers with one fraction digit. */
	private static final NumberFormat FRACTION_FORMAT = NumberFormat.getNumberInstance();

	static {
		// The two formats are built once here and shared by every caller of formatSize and
		// formatFraction.
		LARGE_NUMBER_FORMAT.setGroupingUsed(true);
		// Fixing both the minimum and maximum at one digit always prints exactly one decimal, e.g.
		// 2.5 as "2.5" and 3 as "3.0", with default-locale separators.
		FRACTION_FORMAT.setMinimumFractionDigits(1);
		FRACTION_FORMAT.setMaximumFractionDigits(1);
	}

	/** Base directory of the storage. */
	protected final File baseDir;

	/** Constructor. */
	protected TsdbAnalyzerBase(String dir) {
		baseDir = new File(dir);
	}

	/**
	 * Checks the given command line arguments and returns the base directory of the storage.
	 */
	protected static String checkArgsAndReturnBaseDir(String[] args) {
		// Anything but exactly one argument ends the process with status 1, so args[0] below is
		// only read when it exists.
		if (args.length != 1) {
			System.err.println("Please provide directory containing a TSDB as command line argument!");
			System.exit(1);
		}

		return args[0];
	}

	/** Formats the given large number. */
	protected static String formatSize(long size) {
		return LARGE_NUMBER_FORMAT.format(size);
	}

	/** Formats the given large fractional number as done by {@link #formatSize(long)}. */
	protected static String formatFraction(double size) {
		return FRACTION_FORMAT.format(size);
	}
}
