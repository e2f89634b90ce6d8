package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree of a condition: an operator over child nodes, or (with no
 * operator) the tokens of an operand.
 */
public class ConditionTreeNode {

	/** The logical operators of a condition. */
	public enum EOperator {
		/** Conjunction. */
		AND,
		/** Disjunction. */
		OR,
		/** Negation. */
		NOT
	}

	/** The operator, or null for an operand. */
	private EOperator operator;

	private final List<ConditionTreeNode> children = new ArrayList<>();

	/** The tokens of an operand. */
	private final List<IToken> tokens = new ArrayList<>();

	/** Returns the operator, or null for an operand. */
	public EOperator getOperator() {
		return operator;
	}

	/** Sets the operator. */
	public void setOperator(EOperator operator) {
		this.operator = operator;
	}

	/** Adds a child. */
	public void addChild(ConditionTreeNode child) {
		children.add(child);
	}

	/** Returns the children. */
	public List<ConditionTreeNode> getChildren() {
		return children;
	}

	/** Appends tokens to the operand. */
	public void appendTokens(List<IToken> newTokens) {
		tokens.addAll(newTokens);
	}

	/** Returns the tokens of an operand. */
	public List<IToken> getTokens() {
		return tokens;
	}

	@Override
	public String toString() {
		if (operator == null) {
			return tokens.stream().map(IToken::getText).reduce((a, b) -> a + " " + b).orElse("");
		}
		return operator + children.toString();
	}
}
