package org.solmerio.engine.persistence.store.tsdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.tsdb.block.debug.TsdbDebugLogParser;
import org.solmerio.engine.persistence.store.tsdb.block.debug.TsdbDebugLogger;
import org.solmerio.engine.persistence.store.tsdb.block.debug.TsdbJfrParser;
import org.solmerio.engine.persistence.store.tsdb.debug.TsdbAnalyzer;
import org.solmerio.engine.persistence.store.tsdb.debug.TsdbConsistencyAnalyzer;
import org.solmerio.engine.persistence.store.tsdb.debug.TsdbSizeAnalyzer;

/**
 * Runs the TSDB command line tools, each in its own JVM as from the command line, on a store, debug log and JFR
 * recording that a run of the storage engine (see {@link #main(String[])}) wrote.
 */
class TsdbToolsTest {

	@TempDir
	static File dir;

	/** Writes the store with the debug log and a JFR recording switched on. */
	@BeforeAll
	static void writeStore() throws Exception {
		Result result = run(TsdbToolsTest.class, List.of(
				"-Dcom.melnevo.tsdb.trace-debug-file=" + new File(dir, "debug.log"),
				"-XX:StartFlightRecording=settings=none,filename=" + new File(dir, "tsdb.jfr")), new File(dir, "db").getPath());
		assertEquals(0, result.exitCode, result.output);
	}

	/** Writes some data into a TSDB in the given folder, with a store that is removed after it was written. */
	public static void main(String[] args) throws Exception {
		TsdbStorageSystemProvider provider = new TsdbStorageSystemProvider(new File(args[0]), 10);
		for (String name : List.of("store", "removed")) {
			IStore store = provider.openStorageSystem("system").openStore(name);
			for (int i = 0; i < 2000; i++) {
				store.put(("key" + i).getBytes(StandardCharsets.UTF_8), new byte[i % 50]);
			}
		}
		provider.close();
		provider = new TsdbStorageSystemProvider(new File(args[0]), 10);
		provider.openStorageSystem("system").removeStore("removed");
		provider.close();
		TsdbDebugLogger.log("End of run", 4096);
		System.exit(0);
	}

	/**
	 * The analyzers name the tables by their names, and count all bytes of the removed store, which no root reaches
	 * any more, as superfluous.
	 */
	@Test
	void analyzersReportOnStore() throws Exception {
		String db = new File(dir, "db").getPath();
		assertOutput(run(TsdbSizeAnalyzer.class, db), 0, "Disk usage:", "Found 2 tables", "\nsystem/store:\n");
		Pattern removedStore = Pattern.compile("removed store \\(id 3\\)\\s+Linear scanning found [1-9]\\d* blocks "
				+ "\\((\\d+) bytes\\)\\s+Reachability found 0 \\(0 bytes\\) inner nodes and 0 \\(0 bytes\\) leafs\\s+"
				+ "Superfluous bytes: \\1\\s");
		Result consistency = run(TsdbConsistencyAnalyzer.class, db);
		assertOutput(consistency, 0, "system/store (id 2)", "Overall found");
		assertTrue(removedStore.matcher(consistency.output).find(), consistency.output);
		// its last part reads value files of the older big value format, so only the block report is checked
		assertTrue(removedStore.matcher(run(TsdbAnalyzer.class, db).output).find());
	}

	@Test
	void analyzersExplainWrongArguments() throws Exception {
		assertOutput(run(TsdbConsistencyAnalyzer.class), 1, "Please provide directory containing a TSDB");
		assertOutput(run(TsdbSizeAnalyzer.class, new File(dir, "missing").getPath()), 1,
				"Directory does not exist");
	}

	@Test
	void debugLogParserWritesEvents() throws Exception {
		File output = new File(dir, "debug.txt");
		assertOutput(run(TsdbDebugLogParser.class, "-i", new File(dir, "debug.log").getPath(), "-o",
				output.getPath(), "-m", "20"), 0);
		assertTrue(Files.readString(output.toPath()).contains("Context: ["));
		// the log holds the events up to the exit of the JVM that wrote it
		assertOutput(run(TsdbDebugLogParser.class, "-i", new File(dir, "debug.log").getPath(), "-o",
				output.getPath()), 0);
		assertTrue(Files.readString(output.toPath()).contains(": End of run: "));

		assertOutput(run(TsdbDebugLogParser.class, "-i", new File(dir, "debug.log").getPath()), 1,
				"Output file name must be provided");
	}

	@Test
	void jfrParserPrintsSegmentEvents() throws Exception {
		String recording = new File(dir, "tsdb.jfr").getPath();
		assertOutput(run(TsdbJfrParser.class, "-i", recording, "-f", "1"), 0, "SegmentWrite [seg 0/phys to 0]", "DISK: 0@0");
		assertOutput(run(TsdbJfrParser.class, "-i", recording), 1, "Please add at least one filtered address");
	}

	/** Asserts the exit code and that the output contains all texts. */
	private static void assertOutput(Result result, int exitCode, String... texts) {
		assertEquals(exitCode, result.exitCode, result.output);
		for (String text : texts) {
			assertTrue(result.output.contains(text), result.output);
		}
	}

	/** Runs the main class in a new JVM. */
	private static Result run(Class<?> mainClass, String... args) throws IOException, InterruptedException {
		return run(mainClass, List.of(), args);
	}

	/** Runs the main class in a new JVM with the given JVM options. */
	private static Result run(Class<?> mainClass, List<String> jvmOptions, String... args)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(classPath());
		command.addAll(jvmOptions);
		command.add(mainClass.getName());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(2, TimeUnit.MINUTES));
		return new Result(process.exitValue(), output);
	}

	/** Returns the class path of this test, also when it was loaded by a class loader of the test runner. */
	private static String classPath() {
		List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path")));
		if (TsdbToolsTest.class.getClassLoader() instanceof URLClassLoader loader) {
			Arrays.stream(loader.getURLs()).map(url -> new File(url.getPath()).getPath()).forEach(entries::add);
		}
		return String.join(File.pathSeparator, entries);
	}

	/** Exit code and output of a tool run. */
	private record Result(int exitCode, String output) {
	}
}
