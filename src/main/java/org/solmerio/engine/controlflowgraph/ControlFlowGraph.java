package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The control flow graph of an executable (a method): nodes linked from an
 * entry to an exit node.
 */
public class ControlFlowGraph {

	/** The entities the graph was built from (the method first). */
	private final List<ShallowEntity> entities;

	private final ControlFlowNode entryNode = new ControlFlowNode(List.of(), new VariableReadWriteInfo());

	private final ControlFlowNode exitNode = new ControlFlowNode(List.of(), new VariableReadWriteInfo());

	/** Constructor. */
	public ControlFlowGraph(List<ShallowEntity> entities) {
		this.entities = entities;
	}

	/** Returns the entities the graph was built from. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns the entry node, which has no tokens. */
	public ControlFlowNode getEntryNode() {
		return entryNode;
	}

	/** Returns the exit node, which has no tokens. */
	public ControlFlowNode getExitNode() {
		return exitNode;
	}

	/** Returns the nodes reachable from the entry node in breadth-first order. */
	public List<ControlFlowNode> getNodes() {
		Set<ControlFlowNode> seen = new LinkedHashSet<>();
		Deque<ControlFlowNode> queue = new ArrayDeque<>();
		queue.add(entryNode);
		seen.add(entryNode);
		while (!queue.isEmpty()) {
			for (ControlFlowNode successor : queue.poll().getSuccessors()) {
				if (seen.add(successor)) {
					queue.add(successor);
				}
			}
		}
		return new ArrayList<>(seen);
	}

	/** Returns the names of the variables declared in the graph, parameters included. */
	public Set<String> getDefinedVariables() {
		Set<String> result = new LinkedHashSet<>();
		for (ControlFlowNode node : getNodes()) {
			result.addAll(node.getReadWriteInfo().getDeclarations());
		}
		return result;
	}

	/** Returns the tokens of the first node that declares the given variable. */
	public Optional<List<IToken>> getDeclarationTokens(String variableName) {
		return getNodes().stream().filter(node -> node.getReadWriteInfo().getDeclarations().contains(variableName))
				.map(ControlFlowNode::getTokens).findFirst();
	}
}
