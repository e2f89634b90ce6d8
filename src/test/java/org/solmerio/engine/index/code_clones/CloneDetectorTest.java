/*
 * Runs the index-based clone detection on two parsed Java files. Each file's normalized units are
 * cut into chunks of length five, and the chunks are stored in a by-path index and, for all paths
 * at once, in a by-hash index. The detector then reports clone classes for file A through a
 * collecting reporter. The chunk length is set on the by-path index before any chunks are stored.
 * The second test shows that a shared run shorter than the minimal length is not reported, and
 * that a path removed from the hash index is no longer matched.
 */
package org.solmerio.engine.index.code_clones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.code_clones.align.CloneAstAligner;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.code_clones.report.CollectingCloneClassReporter;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the index based clone detection from chunking to aligned clone classes. */
class CloneDetectorTest {

	/** The chunk length used when gaps are off. */
	private static final int CHUNK_LENGTH = 5;

	/** A block of twelve distinct statements; the second file renames the variables. */
	private static String block(String x, String y) {
		// Both variables come from positional placeholders, so one template serves both files.
		// After the text block strips its common indentation, each line keeps two leading tabs.
		return """
						int %1$s = 0;
						%1$s += read();
						if (%1$s > 3) %2$s = true;
						log("value", %1$s);
						%2$s = check(%1$s, null);
						count++;
						returnValue = %1$s * 2;
						list.add(%1$s);
						list.remove(0);
						String name = "n" + %1$s;
						print(name);
						done = !%2$s;
				""".formatted(x, y);
	}

	/**
	 * Builds the element with empty extra lists and a null last argument, as the other helpers in
	 * these tests do.
	 */
	private static TokenElementInfo element(String path, String text) {
		return TokenElementInfo.createWithPreprocessing(path, ELanguage.JAVA, false, text, new ArrayList<>(),
				new ArrayList<>(), null);
	}

	@Test
	void findsDuplicatedBlockInTwoFiles() throws Exception {
		TokenElementInfo a = element("src/A.java",
				"class A {\n\tvoid run() {\n\t\tstart(1);\n" + block("x", "y") + "\t}\n}\n");
		TokenElementInfo b = element("src/B.java", "class B {\n\tint other;\n\tvoid go(int p) {\n\t\tp++;\n\t\tq();\n"
				+ block("count", "result") + "\t\tfinish(p);\n\t}\n}\n");

		CloneChunkByPathIndex byPath = new CloneChunkByPathIndex(new InMemoryStore());
		CloneChunkByHashIndex byHash = new CloneChunkByHashIndex(new InMemoryStore());
		byPath.setChunkLength(CHUNK_LENGTH);
		List<String> paths = List.of(a.getUniformPath(), b.getUniformPath());
		List<CloneChunkList> chunkLists = new ArrayList<>();
		for (TokenElementInfo element : List.of(a, b)) {
			CloneChunkList chunks = CloneChunkList.createChunks(element.getUniformPath(),
					FastUnifiedNormalization.getNormalizedUnits(element), CHUNK_LENGTH);
			byPath.setValue(element.getUniformPath(), chunks);
			chunkLists.add(chunks);
		}
		// The path list and the chunk lists are in the same order, so each path is matched to its
		// own chunks.
		byHash.updateChunks(paths, chunkLists);

		CollectingCloneClassReporter reporter = new CollectingCloneClassReporter();
		// Only A is queried, with a minimal length of 10 units. The 12 shared statements reach
		// that length, so the copy in B is found through the hash index.
		new CloneDetector(byPath, byHash).reportClones(List.of(a.getUniformPath()), reporter, 10, false);

		List<CloneClass> cloneClasses = reporter.getCloneClasses();
		assertEquals(1, cloneClasses.size());
		CloneClass cloneClass = cloneClasses.get(0);
		assertEquals(2, cloneClass.size());
		Clone cloneInA = cloneClass.getClones().stream().filter(clone -> clone.getUniformPath().equals("src/A.java"))
				.findAny().orElseThrow();
		Clone cloneInB = cloneClass.getClones().stream().filter(clone -> clone.getUniformPath().equals("src/B.java"))
				.findAny().orElseThrow();
		assertEquals(12, cloneInA.getLengthInUnits());
		assertEquals(4, cloneInA.getLocation().getRawStartLine());
		assertEquals(15, cloneInA.getLocation().getRawEndLine());
		assertEquals(6, cloneInB.getLocation().getRawStartLine());
		assertEquals(17, cloneInB.getLocation().getRawEndLine());

		// Aligns the found clone classes against the parsed elements, looked up by path, using 10
		// as the aligner's argument.
		CloneAstAligner.AstAlignmentResult aligned = new CloneAstAligner(10).performAlignment(cloneClasses,
				Map.of(a.getUniformPath(), a, b.getUniformPath(), b));
		assertEquals(1, aligned.getCloneClasses().size());
		assertEquals(12, aligned.getCloneClasses().get(0).getNormalizedLength());
		// A's count of 15 is larger than its 12 cloned units, so it covers more of A than the
		// clone itself.
		assertEquals(15, aligned.getUniformPathToUnitCount().get("src/A.java"));
	}

	@Test
	void ignoresRepetitionShorterThanMinimalLength() throws Exception {
		// Here A holds the whole block and B only its first eight statements, so they share a run
		// of just 8 units.
		TokenElementInfo a = element("src/A.java", "class A {\n\tvoid run() {\n" + block("x", "y") + "\t}\n}\n");
		TokenElementInfo b = element("src/B.java",
				"class B {\n\tint go(int p) {\n" + block("x", "y").lines().limit(8).map(line -> line + "\n")
						.reduce("", String::concat) + "\t\tother();\n\t}\n}\n");

		CloneChunkByPathIndex byPath = new CloneChunkByPathIndex(new InMemoryStore());
		CloneChunkByHashIndex byHash = new CloneChunkByHashIndex(new InMemoryStore());
		byPath.setChunkLength(CHUNK_LENGTH);
		List<CloneChunkList> chunkLists = new ArrayList<>();
		for (TokenElementInfo element : List.of(a, b)) {
			CloneChunkList chunks = CloneChunkList.createChunks(element.getUniformPath(),
					FastUnifiedNormalization.getNormalizedUnits(element), CHUNK_LENGTH);
			byPath.setValue(element.getUniformPath(), chunks);
			chunkLists.add(chunks);
		}
		byHash.updateChunks(List.of(a.getUniformPath(), b.getUniformPath()), chunkLists);

		CollectingCloneClassReporter reporter = new CollectingCloneClassReporter();
		new CloneDetector(byPath, byHash).reportClones(List.of(a.getUniformPath()), reporter, 10, false);
		// The shared run of 8 units is below the minimal length of 10, so no clone class is
		// reported.
		assertTrue(reporter.getCloneClasses().isEmpty());

		// After B is removed from the hash index, even a shorter minimal length finds nothing there.
		byHash.updateChunks(List.of(b.getUniformPath()), Collections.singletonList(null));
		reporter = new CollectingCloneClassReporter();
		// With a minimal length of 5, the eight shared units would match if B were still indexed.
		new CloneDetector(byPath, byHash).reportClones(List.of(a.getUniformPath()), reporter, 5, false);
		// Only clones in B are ruled out; clones found inside A itself do not affect this check.
		assertTrue(reporter.getCloneClasses().stream().flatMap(cloneClass -> cloneClass.getClones().stream())
				.noneMatch(clone -> clone.getUniformPath().equals("src/B.java")));
	}
}
