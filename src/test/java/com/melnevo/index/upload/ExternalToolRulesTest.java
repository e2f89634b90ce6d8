package com.melnevo.index.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.upload.parasoft.ParasoftCppTestRule;
import com.melnevo.index.upload.parasoft.ParasoftCppTestRuleParser;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

/** Tests reading the rules of external tool reports, from which finding descriptions are created. */
class ExternalToolRulesTest {

	/** The rules of a Parasoft C/C++test report are read with their severity mapped to the enablement. */
	@Test
	void readsParasoftRules() throws Exception {
		Map<String, ParasoftCppTestRule> rules = new ParasoftCppTestRuleParser().parse("<ResultsSession><Rules><RulesList>"
				+ "<Rule id=\"BD-PB-NOTINIT\" desc=\"Avoid use before initialization\" cat=\"BD-PB\" sev=\"1\"/>"
				+ "<Rule id=\"NAMING-01\" desc=\"Naming\" cat=\"NAMING\" sev=\"4\"/></RulesList></Rules></ResultsSession>");

		assertEquals(2, rules.size());
		assertEquals("Avoid use before initialization", rules.get("BD-PB-NOTINIT").getShortDescription());
		assertEquals(EFindingEnablement.RED, rules.get("BD-PB-NOTINIT").getFindingEnablement());
		assertEquals(EFindingEnablement.YELLOW, rules.get("NAMING-01").getFindingEnablement());
	}

	/** The rules of a Roslyn error log are read by ID from each run; disabled rules are off. */
	@Test
	void readsRoslynRules() throws Exception {
		RoslynReport report = JsonUtils.deserializeFromJsonWithNullCheck("{\"version\": \"1.0.0\", \"runs\": [{\"tool\": {},"
				+ " \"rules\": {\"CA1000\": {\"id\": \"CA1000\", \"shortDescription\": \"Static members\","
				+ " \"defaultLevel\": \"error\"}, \"CA2000\": {\"id\": \"CA2000\", \"defaultLevel\": \"warning\","
				+ " \"properties\": {\"isEnabledByDefault\": false}}}}]}", RoslynReport.class);

		Map<String, RoslynRule> rules = report.getRuns().get(0).getRules();
		assertEquals("Static members", rules.get("CA1000").getShortDescription());
		assertEquals(EFindingEnablement.RED, rules.get("CA1000").getFindingEnablement());
		assertEquals(EFindingEnablement.OFF, rules.get("CA2000").getFindingEnablement());
	}
}
