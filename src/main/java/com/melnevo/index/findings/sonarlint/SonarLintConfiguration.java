package com.melnevo.index.findings.sonarlint;

import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;

import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.ToolConfigurationBase;

/**
 * The findings of SonarLint: one finding per rule of the SonarLint analyzers ({@link SonarLintMessageManager}), for
 * the language of its rule, in the analysis group and quality indicator of its rule.
 */
public class SonarLintConfiguration extends ToolConfigurationBase {

	/** Constructor. */
	public SonarLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SONAR_LINT, EAnalysisTool.SONAR_LINT.getReadableName());
		SonarLintMessageManager messageManager = SonarLintMessageManager.getInstance();
		getGroupToQualityIndicator().putAll(messageManager.getGroupToQualityIndicatorMapping());
		for (CheckMapping rule : messageManager.getRules()) {
			createFindingType(rule.checkId, rule.readableCheckName, "", rule.group, rule.defaultEnablement,
					rule.autoAllowed, Collections.emptyList());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Set<ELanguage> determineLanguages(String checkId) {
		return Set.of(SonarLintMessageManager.getRuleLanguage(checkId));
	}
}
