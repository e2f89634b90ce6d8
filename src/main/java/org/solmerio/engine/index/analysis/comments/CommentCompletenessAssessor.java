package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Assesses the comment completeness of elements: each selected entity counts
 * green if commented and red if not, in total and per kind of entity.
 */
public class CommentCompletenessAssessor extends CommentCompletenessAnalyzerBase {

	/** The partition of the total assessment. */
	public static final String PARTITION = "comment-completeness";

	/** The assessments by partition and path. */
	private final Map<String, Map<String, Assessment>> assessments = new LinkedHashMap<>();

	/** Constructor. */
	public CommentCompletenessAssessor(boolean requireDocComment, String selectorExpression,
			boolean allowCommentInside) {
		super(requireDocComment, selectorExpression, allowCommentInside);
		for (String partition : new String[] { PARTITION, PARTITION + "-methods", PARTITION + "-attributes",
				PARTITION + "-types" }) {
			assessments.put(partition, new HashMap<>());
		}
	}

	@Override
	protected void startElement(TokenElementInfo element) {
		for (Map<String, Assessment> byPath : assessments.values()) {
			byPath.put(element.getUniformPath(), new Assessment());
		}
	}

	@Override
	protected void analyzeEntity(TokenElementInfo element, ShallowEntity entity, boolean commented) {
		ETrafficLightColor color = commented ? ETrafficLightColor.GREEN : ETrafficLightColor.RED;
		String path = element.getUniformPath();
		assessments.get(PARTITION).get(path).add(color);
		String kindPartition = getKindPartition(entity.getType());
		if (kindPartition != null) {
			assessments.get(kindPartition).get(path).add(color);
		}
	}

	/** Returns the partition of the kind of entity or null. */
	private static String getKindPartition(EShallowEntityType type) {
		return switch (type) {
		case METHOD -> PARTITION + "-methods";
		case ATTRIBUTE -> PARTITION + "-attributes";
		case TYPE -> PARTITION + "-types";
		default -> null;
		};
	}

	/** Returns the assessments by partition and path. */
	public Map<String, Map<String, Assessment>> getAssessments() {
		return assessments;
	}
}
