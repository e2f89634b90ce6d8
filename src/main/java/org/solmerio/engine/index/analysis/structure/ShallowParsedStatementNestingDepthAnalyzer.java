package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;

/**
 * Measures the nesting depth of methods: the maximal number of statements
 * with nested statements (blocks) around any statement of the method.
 */
public class ShallowParsedStatementNestingDepthAnalyzer extends MethodMetricAnalyzerBase {

	/** Finding group of nesting depth findings. */
	public static final String FINDING_GROUP = "Nesting Depth";

	/** Returns the finding type id of nesting depth findings. */
	public static String getFindingTypeId() {
		return IndexFinding.makeFindingTypeId(LOCAnalyzer.METRIC_VIOLATIONS_CATEGORY, FINDING_GROUP);
	}

	@Override
	public int measure(ShallowEntity method) {
		return nestingDepth(method.getChildren());
	}

	/** Returns the nesting depth of the given statements. */
	private static int nestingDepth(List<ShallowEntity> entities) {
		int depth = 0;
		for (ShallowEntity entity : entities) {
			if (entity.getType() != EShallowEntityType.STATEMENT) {
				continue;
			}
			List<ShallowEntity> children = entity.getChildren();
			if (children.stream().anyMatch(child -> child.getType() == EShallowEntityType.STATEMENT)) {
				depth = Math.max(depth, 1 + nestingDepth(children));
			}
		}
		return depth;
	}
}
