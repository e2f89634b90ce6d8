package org.solmerio.engine.persistence.store.tsdb.block.debug;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.options.Option;

/**
 * Command line tool to post process the debug logs written by the dedicated
 * debug logger, which can be enabled by setting the system property
 * com.melnevo.tsdb.trace-debug-file.
 */
public class TsdbDebugLogParser extends TsdbDebugParserBase {

	/** The name of the output file. */
	private String outputFilename;

	/** Whether the detailed output is configured. */
	private boolean detailedOutput = false;

	@Override
	protected void run() throws IOException {
		exitIfTrue(inputFilename == null, "Input file name must be provided");
		exitIfTrue(outputFilename == null, "Output file name must be provided");

		// Maps "message:secondaryAddress" to a nesting count. It is built from add and remove
		// events in file order.
		Map<String, ContextInfo> context = new HashMap<>();

		try (DataInputStream inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(inputFilename)));
				PrintWriter writer = new PrintWriter(outputFilename, StandardCharsets.UTF_8)) {
			while (true) {

				TsdbDebugEvent event = TsdbDebugEvent.read(inputStream);
				// maxRecords is decremented only for printed records, so skipped and filtered
				// events do not use it up. A value of 0 or less prints nothing.
				if (event == null || maxRecords <= 0) {
					break;
				}

				// Hacky handling of "context" handling with contextual prints
				if (insertContext(event, context, writer)) {
					continue;
				}

				if (skipRecords > 0) {
					--skipRecords;
					continue;
				}

				if (!addressFilter.isEmpty() && !event.containsAddress(addressFilter)) {
					continue;
				}

				// The context is printed before every emitted event, as "Context: []" when empty.
				printContext(writer, context);

				event.printTo(writer, detailedOutput);
				--maxRecords;
			}
		}
	}

	/** Prints the current context to the provided writer. */
	private static void printContext(PrintWriter writer, Map<String, ContextInfo> context) {
		writer.print("Context: [");
		String separator = "";
		// Keys are sorted so the output does not depend on HashMap iteration order.
		for (String key : CollectionUtils.sort(context.keySet())) {
			writer.print(separator);

			ContextInfo contextInfo = context.get(key);
			writer.print(key + "=" + contextInfo.count + " (since " + contextInfo.nanoTimeFirstSet + ")");
			separator = ", ";
		}
		writer.println("]");
	}

	/** Inserts the provided event (if a context adding / removing event) into the context. */
	private static boolean insertContext(TsdbDebugEvent event, Map<String, ContextInfo> context, PrintWriter writer) {
		if (event.getAddress() == TsdbDebugLogger.CONTEXT_ADD_ADDRESS) {
			// Repeated adds of the same key raise the count. nanoTimeFirstSet keeps the first
			// add's time until the count returns to 0.
			context.computeIfAbsent(getContextEventKey(event), x -> new ContextInfo(event)).count++;
			return true;
		}

		if (event.getAddress() == TsdbDebugLogger.CONTEXT_REMOVE_ADDRESS) {
			String key = getContextEventKey(event);
			ContextInfo current = context.get(key);
			// A remove without a matching add is reported in the output instead of aborting the
			// run.
			if (current == null) {
				writer.println("Failed to handle context remove event for key missing from context: " + key);
			} else {
				current.count--;
				if (current.count == 0) {
					context.remove(key);
				}
			}
			return true;
		}
		return false;
	}

	/** Unique key for the message-secondaryAddress combination. */
	private static String getContextEventKey(TsdbDebugEvent event) {
		// Message "merge" with id 7 gives key "merge:7".
		return event.getMessage() + ":" + event.getSecondaryAddress();
	}

	/** Main method. */
	public static void main(String[] args) throws IOException {
		execute(TsdbDebugLogParser::new, args);
	}

	/** Set filename. */
	@Option(shortName = 'o', longName = "output", description = "Set the name of the output file.")
	public void setOutputFilename(String filename) {
		// The option may be given only once.
		exitIfFalse(outputFilename == null, "May only set output filename once!");
		this.outputFilename = filename;
	}

	/** Enables the detailed output. */
	@Option(shortName = 'd', longName = "detailed", description = "Set detailed output including block content.")
	public void setDetailedOutput() {
		detailedOutput = true;
	}

	/** Hacky handling of context info, counts how often set/unset. */
	private static class ContextInfo {

		/**
		 * How often the context was set. Context is removed if this becomes 0 again.
		 */
		private int count;

		/** Nanotime of first context setting. */
		private final long nanoTimeFirstSet;

		private ContextInfo(TsdbDebugEvent event) {
			this.nanoTimeFirstSet = event.getNanoTime();
		}
	}
}
