package org.solmerio.lib.commons.visitor;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Helpers to visit trees.
 */
public final class VisitorUtils {

	private VisitorUtils() {
		// static helpers only
	}

	/**
	 * Calls the visitor for each leaf (a node without children) below and including the root, in depth-first
	 * order.
	 */
	public static <T> void visitLeaves(T root, Function<? super T, ? extends Collection<? extends T>> childrenFunction,
			Consumer<? super T> visitor) {
		Deque<T> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			T node = stack.pop();
			Collection<? extends T> children = childrenFunction.apply(node);
			if (children == null || children.isEmpty()) {
				visitor.accept(node);
				continue;
			}
			Deque<T> reversed = new ArrayDeque<>();
			for (T child : children) {
				reversed.push(child);
			}
			for (T child : reversed) {
				stack.push(child);
			}
		}
	}
}
