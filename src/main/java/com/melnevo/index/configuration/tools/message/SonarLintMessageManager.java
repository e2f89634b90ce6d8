package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.findings.sonarlint.SonarLintRulesExtractor;

import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Knows the SonarLint rules Melnevo can import: for each rule its analysis group, quality
 * indicator and default enablement, as extracted from the SonarLint analyzers
 * ({@link SonarLintRulesExtractor}). Rule ids carry the SonarLint repository of their language as
 * prefix, e.g. "java:S1234". This is a singleton.
 */
public class SonarLintMessageManager {

	/** Languages by SonarLint rule repository. */
	private static final Map<String, ELanguage> LANGUAGES_BY_REPOSITORY = Map.ofEntries(Map.entry("java", ELanguage.JAVA),
			Map.entry("javascript", ELanguage.JAVASCRIPT), Map.entry("typescript", ELanguage.JAVASCRIPT),
			Map.entry("python", ELanguage.PYTHON), Map.entry("php", ELanguage.PHP), Map.entry("kotlin", ELanguage.KOTLIN),
			Map.entry("go", ELanguage.GO), Map.entry("csharpsquid", ELanguage.CS), Map.entry("vbnet", ELanguage.VB),
			Map.entry("cpp", ELanguage.CPP), Map.entry("c", ELanguage.C), Map.entry("objc", ELanguage.OBJECTIVE_C),
			Map.entry("swift", ELanguage.SWIFT), Map.entry("abap", ELanguage.ABAP), Map.entry("cobol", ELanguage.COBOL),
			Map.entry("plsql", ELanguage.PLSQL), Map.entry("xml", ELanguage.XML));

	/** The singleton instance. */
	private static SonarLintMessageManager instance;

	/** The rules by id. */
	private final Map<String, CheckMapping> rulesById;

	/** Constructor. */
	private SonarLintMessageManager() {
		rulesById = SonarLintRulesExtractor.getRules();
	}

	/** Returns the singleton instance. */
	public static synchronized SonarLintMessageManager getInstance() {
		if (instance == null) {
			instance = new SonarLintMessageManager();
		}
		return instance;
	}

	/** Returns all known rules. */
	public Collection<CheckMapping> getRules() {
		return rulesById.values();
	}

	/** Returns the quality indicator of each analysis group the rules belong to. */
	public Map<String, String> getGroupToQualityIndicatorMapping() {
		Map<String, String> groupToQualityIndicator = new HashMap<>();
		for (CheckMapping rule : rulesById.values()) {
			groupToQualityIndicator.put(rule.group, rule.category);
		}
		return groupToQualityIndicator;
	}

	/** Returns the analysis group of the rule with the given id, or null for an unknown rule. */
	public @Nullable String getFindingsGroupNameFor(String ruleId) {
		CheckMapping rule = rulesById.get(ruleId);
		if (rule == null) {
			return null;
		}
		return rule.group;
	}

	/** Returns the language of the rule with the given id, derived from its repository prefix, or null. */
	public static @Nullable ELanguage getRuleLanguage(String ruleId) {
		int separator = ruleId.indexOf(':');
		if (separator < 0) {
			return null;
		}
		return LANGUAGES_BY_REPOSITORY.get(ruleId.substring(0, separator));
	}
}
