package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Base of the method length (longest statement list) measurement: measures each
 * method of an element; subclasses decide what is counted.
 */
public abstract class LongestStatementListAnalyzerBase extends MethodMetricAnalyzerBase {

	/** Finding group of method length findings. */
	public static final String FINDING_GROUP = "LSL";

	/** Returns the finding type id of method length findings. */
	public static String getFindingTypeId() {
		return IndexFinding.makeFindingTypeId(LOCAnalyzer.METRIC_VIOLATIONS_CATEGORY, FINDING_GROUP);
	}

	/** Counts the statements of the method, nested ones included. */
	protected static int countStatements(ShallowEntity method) {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(),
				EShallowEntityType.STATEMENT);
		return statements.size();
	}
}
