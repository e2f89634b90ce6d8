/*
 * Tests GenericExternalFindingsParser against an in-memory description index that registers one
 * finding type, NPE, for the custom tool and puts it in group Bugs. Each test builds a parser
 * through createParser, passes it per-file finding data and reads the per-file import infos the
 * parser collected. Finding types are checked against the stored descriptions. An unknown type
 * raises ReportParserException unless the parser was built to skip it. A line region whose end
 * comes before its start is rejected as well.
 */
package com.melnevo.index.report.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.ReportParserException;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;

/** Tests the parsing of findings in the generic external findings format. */
class GenericExternalFindingsParserTest {

	/**
	 * Rebuilt before each test, so descriptions stored for one test never carry over into another.
	 */
	private ExternalFindingsGroupDescriptionIndex descriptionIndex;

	@BeforeEach
	void setUp() throws Exception {
		descriptionIndex = new ExternalFindingsGroupDescriptionIndex(new InMemoryStore());
		descriptionIndex.storeDescriptions(
				List.of(new ExternalFindingsDescription("NPE", "Null dereference", "", EFindingEnablement.RED)),
				EAnalysisTool.CUSTOM);
		// Puts NPE in group Bugs; the parsed finding still reports the type id NPE from
		// getGroupName, as asserted below.
		descriptionIndex.storeGroups(List.of(new ExternalAnalysisGroup("Bugs", "NPE")), EAnalysisTool.CUSTOM);
	}

	/** A finding of a registered type becomes a finding of that type at the given lines of the file. */
	@Test
	void parsesFindingsOfKnownTypes() throws Exception {
		GenericExternalFindingsParser parser = createParser(false);
		parser.parseReport(List.of(new ExternalFindingFileData("src/A.java",
				List.of(new ExternalFindingFileData.ExternalFindingData("NPE", "x may be null", 3, 5)))));

		// Only one file is given, so the first info belongs to src/A.java and is read as the
		// findings of that file.
		ExternalAnalysisImportInfoFindings info = (ExternalAnalysisImportInfoFindings) parser.getInfos().getInfos()
				.get(0);
		assertEquals("src/A.java", info.getUniformPath());
		DetachedFinding finding = info.getData().get(0);
		assertEquals("NPE", finding.getGroupName());
		assertEquals("x may be null", finding.getMessage());
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		// The raw lines are the 3 and 5 given in the input, passed through unchanged.
		assertEquals(3, location.getRawStartLine());
		assertEquals(5, location.getRawEndLine());
	}

	/** Unknown finding types and invalid line regions fail the report, unless unknown types are to be skipped. */
	@Test
	void rejectsUnknownTypesAndInvalidRegions() throws Exception {
		List<ExternalFindingFileData> unknownType = List.of(new ExternalFindingFileData("src/A.java",
				List.of(new ExternalFindingFileData.ExternalFindingData("OTHER", "m", 1, null))));
		assertThrows(ReportParserException.class, () -> createParser(false).parseReport(unknownType));

		GenericExternalFindingsParser lenientParser = createParser(true);
		lenientParser.parseReport(unknownType);
		// The lenient parser still records an info for the file, but with zero findings, because
		// the finding of type OTHER is dropped.
		assertEquals(0, ((ExternalAnalysisImportInfoFindings) lenientParser.getInfos().getInfos().get(0)).getData()
				.size());

		assertThrows(ReportParserException.class, () -> createParser(false).parseReport(List.of(
				new ExternalFindingFileData("src/A.java",
						List.of(new ExternalFindingFileData.ExternalFindingData("NPE", "m", 4, 2))))));
	}

	private GenericExternalFindingsParser createParser(boolean ignoreUnknownFindingTypes) {
		GenericExternalFindingsParser parser = new GenericExternalFindingsParser(ignoreUnknownFindingTypes);
		// Only the description index is supplied; it is what the parser checks finding types
		// against in these tests.
		parser.init(null, null, null, null, null, descriptionIndex, null, null);
		return parser;
	}
}
