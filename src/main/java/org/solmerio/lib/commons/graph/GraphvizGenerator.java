package org.solmerio.lib.commons.graph;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Renders graphs given in the DOT language by running the Graphviz "dot" program, which must be on the path.
 */
public class GraphvizGenerator {

	/** The Graphviz program run. */
	private static final String DOT_EXECUTABLE = "dot";

	/** Renders the given DOT source into the given file in the given format. */
	public void generateFile(String dotSource, File outputFile, EGraphvizOutputFormat format)
			throws GraphvizException, IOException {
		Process process;
		try {
			process = new ProcessBuilder(DOT_EXECUTABLE, "-T" + format.getFormatName(), "-o",
					outputFile.getAbsolutePath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			throw new GraphvizException("Could not run Graphviz (" + DOT_EXECUTABLE + "); is it installed?", e);
		}
		try (OutputStream input = process.getOutputStream()) {
			input.write(dotSource.getBytes(StandardCharsets.UTF_8));
		}
		String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new GraphvizException("Interrupted while running Graphviz", e);
		}
		if (exitCode != 0) {
			throw new GraphvizException("Graphviz failed with exit code " + exitCode + ": " + errors.trim());
		}
	}
}
