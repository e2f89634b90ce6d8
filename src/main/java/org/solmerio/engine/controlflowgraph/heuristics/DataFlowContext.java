package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The state of building one control flow graph: the open ends that the next
 * node joins (each with its branch: true, false or null for none), the targets
 * of break and continue, and the rules that turn entities into nodes.
 */
public class DataFlowContext {

	private final ControlFlowGraph graph;

	private final IDefUseHeuristic defUseHeuristic;

	private final Function<List<IToken>, Condition> conditionHeuristic;

	private final PairList<IShallowEntityMatcher, IControlFlowRule> rules;

	/** The ends of the flow so far, with the branch they leave by. */
	private PairList<ControlFlowNode, Boolean> openEnds = new PairList<>();

	/** Per enclosing loop or switch: the ends leaving it by break. */
	private final Deque<PairList<ControlFlowNode, Boolean>> breakEnds = new ArrayDeque<>();

	/** Per enclosing loop: the node that continue jumps to. */
	private final Deque<ControlFlowNode> continueTargets = new ArrayDeque<>();

	/** Per enclosing switch: the node of its head. */
	private final Deque<ControlFlowNode> switchHeads = new ArrayDeque<>();

	/** All nodes appended, in order. */
	private final List<ControlFlowNode> nodes = new ArrayList<>();

	/** Jump nodes with the label they go to. */
	private final PairList<ControlFlowNode, String> gotos = new PairList<>();

	/** Constructor; the flow starts at the entry node of the graph. */
	public DataFlowContext(ControlFlowGraph graph, IDefUseHeuristic defUseHeuristic,
			Function<List<IToken>, Condition> conditionHeuristic,
			PairList<IShallowEntityMatcher, IControlFlowRule> rules) {
		this.graph = graph;
		this.defUseHeuristic = defUseHeuristic;
		this.conditionHeuristic = conditionHeuristic;
		this.rules = rules;
		openEnds.add(graph.getEntryNode(), null);
	}

	/** Returns the graph built. */
	public ControlFlowGraph getGraph() {
		return graph;
	}

	/** Returns the def-use heuristic. */
	public IDefUseHeuristic getDefUseHeuristic() {
		return defUseHeuristic;
	}

	/**
	 * Turns the entities into nodes with the first matching rule each; a rule may
	 * consume the siblings that follow (e.g. else).
	 */
	public void processEntities(List<ShallowEntity> entities) {
		int index = 0;
		while (index < entities.size()) {
			ShallowEntity entity = entities.get(index);
			int consumed = 1;
			for (int i = 0; i < rules.size(); i++) {
				if (rules.getFirst(i).matches(entity)) {
					consumed = rules.getSecond(i).apply(entities.subList(index, entities.size()), this);
					break;
				}
			}
			index += Math.max(1, consumed);
		}
	}

	/** Creates a node for the tokens, with reads and writes if analyzed, and appends it. */
	public ControlFlowNode appendNode(List<IToken> tokens, boolean analyzeVariables) {
		VariableReadWriteInfo info = analyzeVariables ? defUseHeuristic.parseStatement(tokens)
				: new VariableReadWriteInfo();
		ControlFlowNode node = new ControlFlowNode(tokens, info);
		appendNode(node);
		return node;
	}

	/** Links the open ends to the node, which becomes the only open end. */
	public void appendNode(ControlFlowNode node) {
		linkOpenEndsTo(node);
		nodes.add(node);
		openEnds = new PairList<>();
		openEnds.add(node, null);
	}

	/** Creates a branching node for the condition tokens and appends it. */
	public ControlFlowNode appendConditionNode(List<IToken> conditionTokens) {
		ControlFlowNode node = createConditionNode(conditionTokens);
		appendNode(node);
		return node;
	}

	/** Creates a branching node for the condition tokens. */
	public ControlFlowNode createConditionNode(List<IToken> conditionTokens) {
		ControlFlowNode node = new ControlFlowNode(conditionTokens, defUseHeuristic.parseExpression(conditionTokens));
		node.setCondition(conditionHeuristic.apply(conditionTokens));
		return node;
	}

	/** Links the open ends to the node and leaves no open end. */
	public void linkOpenEndsTo(ControlFlowNode node) {
		openEnds.forEach((end, branch) -> ControlFlowNode.link(end, node, branch));
		openEnds = new PairList<>();
	}

	/** Returns the open ends and leaves none. */
	public PairList<ControlFlowNode, Boolean> takeOpenEnds() {
		PairList<ControlFlowNode, Boolean> result = openEnds;
		openEnds = new PairList<>();
		return result;
	}

	/** Adds open ends. */
	public void addOpenEnds(PairList<ControlFlowNode, Boolean> ends) {
		openEnds.addAll(ends);
	}

	/** Adds an open end leaving the node by the given branch. */
	public void addOpenEnd(ControlFlowNode node, Boolean branch) {
		openEnds.add(node, branch);
	}

	/** Starts a loop or switch; continueTarget is null for a switch. */
	public void enterBreakable(ControlFlowNode continueTarget) {
		breakEnds.push(new PairList<>());
		continueTargets.push(continueTarget == null ? graph.getExitNode() : continueTarget);
	}

	/** Ends a loop or switch and adds the ends that left it by break. */
	public void leaveBreakable() {
		continueTargets.pop();
		openEnds.addAll(breakEnds.pop());
	}

	/** Moves the open ends to the innermost loop or switch's exit (break). */
	public void jumpToBreak() {
		if (breakEnds.isEmpty()) {
			linkOpenEndsTo(graph.getExitNode());
			return;
		}
		breakEnds.peek().addAll(takeOpenEnds());
	}

	/** Links the open ends to the innermost loop's continue target. */
	public void jumpToContinue() {
		for (ControlFlowNode target : continueTargets) {
			if (target != graph.getExitNode()) {
				linkOpenEndsTo(target);
				return;
			}
		}
		linkOpenEndsTo(graph.getExitNode());
	}

	/** Returns the stack of the enclosing switch heads. */
	public Deque<ControlFlowNode> getSwitchHeads() {
		return switchHeads;
	}

	/** Records a jump to a label, linked by {@link #finish()}. */
	public void addGoto(ControlFlowNode node, String label) {
		gotos.add(node, label);
	}

	/** Links the open ends to the exit node and each jump to its label's node (or the exit). */
	public void finish() {
		linkOpenEndsTo(graph.getExitNode());
		gotos.forEach((node, label) -> ControlFlowNode.link(node, nodes.stream()
				.filter(candidate -> candidate.getTokens().size() > 1
						&& candidate.getTokens().get(0).getText().equals(label)
						&& candidate.getTokens().get(1).getText().equals(":"))
				.findFirst().orElse(graph.getExitNode())));
	}
}
