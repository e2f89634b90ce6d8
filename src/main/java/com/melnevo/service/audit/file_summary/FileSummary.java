package com.melnevo.service.audit.file_summary;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.analysis.structure.LOCAnalyzer;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

public class FileSummary {

	@ExportToTypeScript
	public record FileSummaryInfoRecord(@JsonProperty("numberOfFiles") int numberOfFiles,
										@JsonProperty("linesOfCode") int linesOfCode) {

	}

	private final CounterSet<String> linesOfCodeMap;

	private final CounterSet<String> numberOfFiles;

	protected IncludeExcludeAntPatternSupport patternMatcher;

	/**
	 * Constructor for the file summary
	 * @param path The directory path for which the summary shall be created
	 * @param includes Include filters, given as ant patterns
	 * @param excludes Exclude filters, given as ant patterns
	 */
	public FileSummary(String path, List<String> includes, List<String> excludes)
			throws IOException {

		this.patternMatcher = new IncludeExcludeAntPatternSupport(false, includes, excludes);
		this.linesOfCodeMap = new CounterSet<>();
		this.numberOfFiles = new CounterSet<>();
		this.createFileSummary(path);

	}

	/**
	 * Returns a map containing the file types (accumulated for all subdirectories of {@link FileSummary#FileSummary(String, List, List) inputFolder})
	 * sorted by the total number of lines of code per file type.
	 * @return Map containing file types ordered by summarized lines of code
	 */
	public PairList<String, FileSummaryInfoRecord> getLinesOfCodeAndNumberOfFiles() {

		PairList<String, FileSummaryInfoRecord> linesOfCodeAndNumberOfFiles = new PairList<>(linesOfCodeMap.getKeys().size());

		for (String fileType : linesOfCodeMap.getKeys()) {

			final FileSummaryInfoRecord fileSummaryInfo = new FileSummaryInfoRecord(numberOfFiles.getValue(fileType), linesOfCodeMap.getValue(fileType));

			linesOfCodeAndNumberOfFiles.add(fileType, fileSummaryInfo);

		}

		linesOfCodeAndNumberOfFiles.sort(Comparator.comparing((Pair<String, FileSummaryInfoRecord> entry) -> entry.getSecond().linesOfCode,
				Comparator.reverseOrder()));

		return linesOfCodeAndNumberOfFiles;
	}

	/**
	 * Fill the linesOfCodeMap and the numberOfFiles counters recursively with the information contained in the given folder.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void createFileSummary(String folder) throws IOException {

		Path inputFolder = Paths.get(folder);

		if (!Files.isDirectory(inputFolder)) {

			throw new IOException("The path " + inputFolder + " does not denote an existing directory!");

		}

		try (Stream<Path> paths = Files.walk(inputFolder)
				.filter(Files::isRegularFile)
				.filter(path -> isIncludedInSummary(inputFolder.relativize(path)))
		) {

			paths.forEach(path -> {

				try {

					final String fileType = FileSystemUtils.getFileExtension(path.toFile()).toLowerCase();

					int loc = calculateLinesOfCode(path);

					linesOfCodeMap.inc(fileType, loc);

					numberOfFiles.inc(fileType);

				} catch (IOException e) {

					throw new UncheckedIOException(e);

				}

			});

		} catch (UncheckedIOException e) {

			throw e.getCause();

		}

	}

	private boolean isIncludedInSummary(Path relativePath) {

		return patternMatcher.isIncluded(relativePath.toString());

	}

	private static int calculateLinesOfCode(Path path) throws IOException {

		// reading an input stream assuming it is an text file.
		// Using ISO-8859-1 so that every byte can be decoded
		Charset charset = StandardCharsets.ISO_8859_1;
		try (BufferedReader reader = Files.newBufferedReader(path, charset)) {

			return LOCAnalyzer.countLoc(reader);

		}

	}

}
