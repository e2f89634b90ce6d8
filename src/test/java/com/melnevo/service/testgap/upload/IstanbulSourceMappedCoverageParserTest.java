/*
 * Checks that Istanbul JSON coverage of a bundled JavaScript file is carried back to original
 * source lines through the stored mapping segments of a version. The first test builds in-memory
 * indexes for the segments, the known project paths and the token info of the target file, runs
 * the parser and inspects the single resulting line coverage. The second checks that malformed
 * reports raise ReportParserException, either when deserialized or when parsed.
 */
package com.melnevo.service.testgap.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex.MappingSegment;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Tests mapping Istanbul coverage of generated JavaScript back to the original sources. */
class IstanbulSourceMappedCoverageParserTest {

	private static final String REPORT = """
			{"dist/bundle.js": {"path": "dist/bundle.js",
			  "statementMap": {"0": {"start": {"line": 1, "column": 0}, "end": {"line": 1, "column": 40}},
			                   "1": {"start": {"line": 1, "column": 41}, "end": {"line": 1, "column": 90}}},
			  "s": {"0": 3, "1": 0}}}
			""";

	/** Only executed statements count, mapped through the segments of the version to lines of project files. */
	@Test
	void mapsExecutedStatementsToOriginalLines() throws Exception {
		JavaScriptSourceMappingIndex mappingIndex = new JavaScriptSourceMappingIndex(new InMemoryStore());
		mappingIndex.setValue(JavaScriptSourceMappingIndex.makeKey("1.0", "dist/bundle.js"), new ArrayList<>(List.of(
				new MappingSegment(1, 0, "webpack:///src/app.ts", 3), new MappingSegment(1, 20, "webpack:///src/app.ts", 4),
				new MappingSegment(1, 30, "webpack:///node_modules/lib.js", 9),
				new MappingSegment(1, 50, "webpack:///src/app.ts", 12))));
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		pathLookupIndex.addPaths(List.of("src/app.ts"));
		TokenElementIndex tokenElementIndex = new TokenElementIndex(new InMemoryStore());
		tokenElementIndex.setValue("src/app.ts", new TokenElementInfo("src/app.ts", ELanguage.JAVASCRIPT, false,
				"code", List.of(), List.of(), List.of(), List.of()));

		List<ExternalAnalysisImportInfo<?>> infos = new IstanbulSourceMappedCoverageParser(mappingIndex,
				tokenElementIndex, pathLookupIndex.createLoggingPreloadedLookup(), 1000)
				.parseReportAndMapToOriginalSourceLines(IstanbulJsonReportParser.deserializeReportJson(REPORT), "1.0");

		assertEquals(1, infos.size());
		assertEquals("src/app.ts", infos.get(0).getUniformPath());
		LineCoverageInfo coverage = (LineCoverageInfo) infos.get(0).getData();
		assertEquals(ELineCoverage.PARTIALLY_COVERED, coverage.getLineCoverage(3));
		assertEquals(ELineCoverage.PARTIALLY_COVERED, coverage.getLineCoverage(4));
		assertEquals(null, coverage.getLineCoverage(12));
	}

	/** A report that is no Istanbul JSON, or a file without statement map, is rejected. */
	@Test
	void rejectsReportsWithoutStatementMaps() throws Exception {
		// A JSON array instead of an object keyed by file fails already at deserialization.
		assertThrows(ReportParserException.class, () -> IstanbulJsonReportParser.deserializeReportJson("[1, 2]"));
		IstanbulSourceMappedCoverageParser parser = new IstanbulSourceMappedCoverageParser(
				new JavaScriptSourceMappingIndex(new InMemoryStore()), new TokenElementIndex(new InMemoryStore()),
				new PathLookupIndex(new InMemoryStore()).createLoggingPreloadedLookup(), 1000);
		// This file entry deserializes but has no statementMap, so the failure comes from the
		// parser itself.
		assertThrows(ReportParserException.class, () -> parser.parseReportAndMapToOriginalSourceLines(
				IstanbulJsonReportParser.deserializeReportJson("{\"a.js\": {\"path\": \"a.js\"}}"), "1.0"));
	}
}
