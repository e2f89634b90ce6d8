package org.solmerio.engine.index.analysis.comments;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Classifies the comments of an element once for all comment analyses of a
 * run. Elements of unsupported languages have no classified comments.
 */
public class CommentClassificationCache {

	/** The classified comments by uniform path. */
	private final Map<String, List<ClassifiedComment>> commentsByPath = new ConcurrentHashMap<>();

	/** Returns the classified comments of the element. */
	public List<ClassifiedComment> getClassifiedComments(TokenElementInfo element) {
		return commentsByPath.computeIfAbsent(element.getUniformPath(), path -> {
			CommentClassifier classifier = CommentClassificationAnalysisBase.CLASSIFIERS.get(element.getLanguage());
			if (classifier == null) {
				return List.of();
			}
			return classifier.classify(element);
		});
	}
}
