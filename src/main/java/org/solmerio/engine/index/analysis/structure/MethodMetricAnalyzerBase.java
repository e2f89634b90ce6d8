package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Base of the metrics measured per method of an element. */
public abstract class MethodMetricAnalyzerBase {

	/** Returns the value of the metric for one method. */
	public abstract int measure(ShallowEntity method);

	/** Returns the methods among the given entities (nested ones included). */
	public static List<ShallowEntity> listMethods(Collection<ShallowEntity> entities) {
		return ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD);
	}

	/** Measures all methods of the given entities. */
	public List<MethodValue> measureMethods(Collection<ShallowEntity> entities) {
		List<MethodValue> values = new ArrayList<>();
		for (ShallowEntity method : listMethods(entities)) {
			values.add(new MethodValue(method, measure(method)));
		}
		return values;
	}

	/** Returns the number of lines the method spans. */
	protected static int countLines(ShallowEntity method) {
		return method.getEndLine() - method.getStartLine() + 1;
	}

	/** Returns the number of source lines of the method. */
	protected static int countSourceLines(ShallowEntity method) {
		List<IToken> tokens = method.includedTokens();
		return LOCAnalyzer.countSloc(tokens);
	}

	/**
	 * The value of a metric for a method.
	 *
	 * @param method
	 *            the method
	 * @param value
	 *            the value
	 */
	public record MethodValue(ShallowEntity method, int value) {
	}
}
