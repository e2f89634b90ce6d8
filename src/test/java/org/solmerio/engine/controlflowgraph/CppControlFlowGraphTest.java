/*
 * Scans and shallow-parses a C++ function, lets the C++ data flow heuristic pick out its
 * executables, and builds the control flow graph of the only one, "f". The checks walk the graph
 * from the entry node: the parameter declarations, the if condition with the variable facts
 * recorded for each branch, and the two assignments joining at the loop's initialization. They
 * then follow the loop cycle of condition, body and update, and the return leading to the exit
 * node. Nodes are found by their text, which is the statement's tokens joined by single spaces.
 */
package org.solmerio.engine.controlflowgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CppDataFlowHeuristic;
import org.solmerio.lib.commons.collections.PairList;

/** Builds the control flow graph of a C++ method with an if/else and a loop. */
class CppControlFlowGraphTest {

	private static final String CODE = """
			int f(int a, int* p) {
				int sum = 0;
				if (p != NULL) {
					sum = *p;
				} else {
					sum = a;
				}
				for (int i = 0; i < a; i++) {
					sum += i;
				}
				return sum;
			}
			""";

	@Test
	void buildsBranchesLoopAndReadWrites() throws Exception {
		List<IToken> tokens = ScannerUtils.getTokens(CODE, ELanguage.CPP, "f.cpp");
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.CPP).parseTopLevel(tokens);
		CppDataFlowHeuristic heuristic = new CppDataFlowHeuristic();
		PairList<String, List<ShallowEntity>> executables = heuristic.extractExecutables("f.cpp", entities);
		assertEquals(List.of("f"), executables.getFirstList());
		// getSecond(0) is the entity list of "f", the first and only executable.
		ControlFlowGraph graph = heuristic.createControlFlowGraph(executables.getSecond(0));

		// The first node after the entry declares the parameters a and p.
		ControlFlowNode parameters = graph.getEntryNode().getSuccessors().get(0);
		assertEquals(Set.of("a", "p"), parameters.getReadWriteInfo().getDeclarations());

		ControlFlowNode ifCondition = node(graph, "p != NULL");
		assertEquals(PairList.from("p", false), ifCondition.getCondition().getYesBranchInfo());
		assertEquals(PairList.from("p", true), ifCondition.getCondition().getNoBranchInfo());
		ControlFlowNode yes = ifCondition.getYesSuccessor();
		ControlFlowNode no = ifCondition.getNoSuccessor();
		// Dereferencing counts as a read of p, and the assignment writes sum.
		assertEquals("sum = * p ;", yes.toString());
		assertEquals(Set.of("p"), yes.getReadWriteInfo().getReads());
		assertEquals(Set.of("sum"), yes.getReadWriteInfo().getWrites());
		assertEquals("sum = a ;", no.toString());

		// both branches join at the loop's initialization
		ControlFlowNode init = node(graph, "int i = 0");
		assertEquals(List.of(init), yes.getSuccessors());
		assertEquals(List.of(init), no.getSuccessors());
		ControlFlowNode loopCondition = node(graph, "i < a");
		assertEquals(Set.of("i", "a"), loopCondition.getReadWriteInfo().getReads());
		ControlFlowNode body = loopCondition.getYesSuccessor();
		assertEquals("sum += i ;", body.toString());
		// The compound assignment reads sum as well as i, because it uses the old value of sum.
		assertEquals(Set.of("sum", "i"), body.getReadWriteInfo().getReads());
		// The update leads back to the condition and closes the cycle, and the condition's no
		// branch leaves the loop for the return.
		ControlFlowNode update = node(graph, "i ++");
		assertEquals(List.of(update), body.getSuccessors());
		assertEquals(List.of(loopCondition), update.getSuccessors());

		ControlFlowNode ret = loopCondition.getNoSuccessor();
		assertEquals("return sum ;", ret.toString());
		assertSame(graph.getExitNode(), ret.getSuccessors().get(0));
		// The defined variables cover both parameters and both locals, including the loop variable
		// i.
		assertEquals(Set.of("a", "p", "sum", "i"), graph.getDefinedVariables());
	}

	/**
	 * Fails unless exactly one node has this text, listing all nodes in the message, so a text
	 * that occurs twice cannot silently pick the wrong node.
	 */
	private static ControlFlowNode node(ControlFlowGraph graph, String text) {
		List<ControlFlowNode> nodes = graph.getNodes().stream().filter(node -> node.toString().equals(text))
				.toList();
		assertEquals(1, nodes.size(), text + " in " + graph.getNodes());
		return nodes.get(0);
	}
}
