package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;

/**
 * Finds the variables that a statement declares, writes and reads. An instance
 * serves one executable and remembers the variables declared so far.
 */
public interface IDefUseHeuristic {

	/** Whether a variable of the given name was declared so far. */
	boolean isKnownVariableName(String name);

	/** Returns the parameters of the method as declared and written variables. */
	VariableReadWriteInfo parseParameters(List<IToken> parameterTokens, ShallowEntity methodEntity);

	/** Returns the variables the statement declares, writes and reads. */
	VariableReadWriteInfo parseStatement(List<IToken> tokens);

	/** Returns the variables the expression (e.g. a condition) writes and reads; it declares none. */
	VariableReadWriteInfo parseExpression(List<IToken> tokens);
}
