package org.solmerio.engine.sourcecode.analysis.javascript;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;

/** Tests reading LCOV reports. */
class LcovReportHandlerTest {

	/** Branches listed after the lines of their file are refused rather than left out of the line coverage. */
	@Test
	void branchesAfterLinesAreRefused() {
		LcovReportHandler handler = new LcovReportHandler(new CoverageInfoRetriever());
		assertThrows(SolmeRioException.class,
				() -> handler.handleReport("SF:a.js\nDA:2,1\nBRDA:2,0,0,1\nBRDA:2,0,1,0\nend_of_record\n"));
	}
}
