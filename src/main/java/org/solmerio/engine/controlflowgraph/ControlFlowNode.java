package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the control flow graph: the tokens of a statement or condition
 * together with the variables it reads and writes. A node with a
 * {@link Condition} branches into a yes- and a no-successor.
 */
public class ControlFlowNode {

	/** The tokens of the node. */
	private final List<IToken> tokens;

	/** The variables read and written. */
	private final VariableReadWriteInfo readWriteInfo;

	/** The condition of a branching node, or null. */
	private Condition condition;

	private final List<ControlFlowNode> successors = new ArrayList<>();

	private final List<ControlFlowNode> predecessors = new ArrayList<>();

	/** The successor taken if the condition holds, or null. */
	private ControlFlowNode yesSuccessor;

	/** The successor taken if the condition does not hold, or null. */
	private ControlFlowNode noSuccessor;

	/** Constructor. */
	public ControlFlowNode(List<IToken> tokens, VariableReadWriteInfo readWriteInfo) {
		this.tokens = tokens;
		this.readWriteInfo = readWriteInfo;
	}

	/** Links the two nodes by an unconditional edge. */
	public static void link(ControlFlowNode from, ControlFlowNode to) {
		if (!from.successors.contains(to)) {
			from.successors.add(to);
			to.predecessors.add(from);
		}
	}

	/**
	 * Links the two nodes by the edge of the given branch: true for the yes-,
	 * false for the no-branch and null for an unconditional edge.
	 */
	public static void link(ControlFlowNode from, ControlFlowNode to, Boolean branch) {
		if (Boolean.TRUE.equals(branch)) {
			from.yesSuccessor = to;
		} else if (Boolean.FALSE.equals(branch)) {
			from.noSuccessor = to;
		}
		link(from, to);
	}

	/** Returns the tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the variables read and written. */
	public VariableReadWriteInfo getReadWriteInfo() {
		return readWriteInfo;
	}

	/** Returns the condition of a branching node, or null. */
	public Condition getCondition() {
		return condition;
	}

	/** Sets the condition of a branching node. */
	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	/** Returns the successors. */
	public List<ControlFlowNode> getSuccessors() {
		return successors;
	}

	/** Returns the predecessors. */
	public List<ControlFlowNode> getPredecessors() {
		return predecessors;
	}

	/** Returns the successor taken if the condition holds, or null. */
	public ControlFlowNode getYesSuccessor() {
		return yesSuccessor;
	}

	/** Returns the successor taken if the condition does not hold, or null. */
	public ControlFlowNode getNoSuccessor() {
		return noSuccessor;
	}

	@Override
	public String toString() {
		return TokenStreamTextUtils.concatTokenTexts(tokens, " ");
	}
}
