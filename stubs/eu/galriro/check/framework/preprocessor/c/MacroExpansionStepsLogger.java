// Stand-in for the check framework's macro expansion log (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import java.io.PrintWriter;
import java.io.Writer;

/** Writes the steps of macro expansions, one per line. */
public class MacroExpansionStepsLogger {

	private final PrintWriter writer;

	/** Constructor. */
	public MacroExpansionStepsLogger(Writer writer) {
		this.writer = new PrintWriter(writer, true);
	}

	/** Logs one expansion step. */
	public void log(String step) {
		writer.println(step);
	}
}
