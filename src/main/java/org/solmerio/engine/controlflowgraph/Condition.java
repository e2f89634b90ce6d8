package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.IToken;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.PairList;

/**
 * What is learned from a branch condition: for the yes- and the no-branch the
 * variables known to be null (true) or not null (false).
 */
public class Condition {

	/** The tokens of the condition. */
	private final List<IToken> tokens;

	private final PairList<String, Boolean> yesBranchInfo = new PairList<>();

	private final PairList<String, Boolean> noBranchInfo = new PairList<>();

	/** The variables that the condition checks for null. */
	private final Set<String> nullCheckedVariables = new LinkedHashSet<>();

	/** Constructor. */
	public Condition(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Returns the tokens of the condition. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns variable and whether it is null, if the condition holds. */
	public PairList<String, Boolean> getYesBranchInfo() {
		return yesBranchInfo;
	}

	/** Returns variable and whether it is null, if the condition does not hold. */
	public PairList<String, Boolean> getNoBranchInfo() {
		return noBranchInfo;
	}

	/** Returns the variables that the condition checks for null. */
	public Set<String> getNullCheckedVariables() {
		return nullCheckedVariables;
	}

	/** Returns the negated condition: yes- and no-branch swapped. */
	public Condition negate() {
		Condition negated = new Condition(tokens);
		negated.yesBranchInfo.addAll(noBranchInfo);
		negated.noBranchInfo.addAll(yesBranchInfo);
		negated.nullCheckedVariables.addAll(nullCheckedVariables);
		return negated;
	}

	@Override
	public String toString() {
		return "yes: " + yesBranchInfo + ", no: " + noBranchInfo;
	}
}
