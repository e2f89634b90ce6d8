package org.solmerio.engine.persistence.store.tsdb.block.debug;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Base class for the the debug parsers.
 */
public abstract class TsdbDebugParserBase extends CommandLineBase<IOException> {

	/** The filename of the input file. */
	protected String inputFilename;
	
	/** Number of records to skip at the start of the file. */
	protected int skipRecords = 0;

	/** Number of records to output. */
	protected int maxRecords = Integer.MAX_VALUE;

	/** The filter to apply for addresses. */
	protected final Set<Long> addressFilter = new HashSet<>();
	
	/** Set skip records. */
	@Option(shortName = 's', longName = "skip", description = "Set the number of records to skip at the start of the file.")
	public void setNumberOfSkippedRecords(int amount) {
		// In the log parser, skipped records are counted before the address filter. In the JFR
		// parser, it is an index into the time-sorted events.
		this.skipRecords = amount;
	}

	/** Set max records. */
	@Option(shortName = 'm', longName = "max", description = "Set the maximal number of records to output.")
	public void setNumberOfProcessedRecords(int amount) {
		// The default Integer.MAX_VALUE means no limit.
		this.maxRecords = amount;
	}

	/** Set filename. */
	@Option(shortName = 'i', longName = "input", description = "Set the name of the input log file.")
	public void setInputFilename(String filename) {
		// The option may be given only once.
		exitIfFalse(inputFilename == null, "May only set input filename once!");
		this.inputFilename = filename;
	}
	
	/** Adds an address to filter to. */
	@Option(shortName = 'f', longName = "filter", description = "Add an address to filter to.")
	public void addFilterAddress(long address) {
		// Repeating the option adds more addresses. An empty set means no filter in the log
		// parser, but the JFR parser rejects it.
		addressFilter.add(address);
	}

}
