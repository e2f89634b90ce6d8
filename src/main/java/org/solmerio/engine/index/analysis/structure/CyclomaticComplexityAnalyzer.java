package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Measures the cyclomatic complexity of methods: one plus the number of
 * branching points (conditions, loops, cases, catches, short-circuit and
 * conditional operators).
 */
public class CyclomaticComplexityAnalyzer extends MethodMetricAnalyzerBase {

	/** Finding group of complexity findings. */
	public static final String FINDING_GROUP = "Cyclomatic Complexity";

	/** The token types that add a branch. */
	private static final Set<ETokenType> BRANCHING_TOKENS = EnumSet.of(ETokenType.IF, ETokenType.FOR,
			ETokenType.WHILE, ETokenType.CASE, ETokenType.CATCH, ETokenType.ANDAND, ETokenType.OROR,
			ETokenType.QUESTION);

	/** Returns the finding type id of complexity findings. */
	public static String getFindingTypeId() {
		return IndexFinding.makeFindingTypeId(LOCAnalyzer.METRIC_VIOLATIONS_CATEGORY, FINDING_GROUP);
	}

	@Override
	public int measure(ShallowEntity method) {
		int complexity = 1;
		for (IToken token : method.includedTokens()) {
			if (BRANCHING_TOKENS.contains(token.getType())) {
				complexity++;
			}
		}
		return complexity;
	}
}
