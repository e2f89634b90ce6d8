package org.solmerio.engine.controlflowgraph.heuristics.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ForRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ReturnRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.SimpleStatementRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.SubTypeMatcher;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Builds control flow graphs of C-like languages: a language names its
 * executables and its rules; the default rules handle if/else, loops, switch,
 * jumps, blocks and simple statements.
 */
public abstract class CLikeDataFlowHeuristicBase {

	/** Matches for loops. */
	protected static final IShallowEntityMatcher FOR_SUBTYPE = new SubTypeMatcher("for");

	/** Matches case labels directly in a switch. */
	protected static final IShallowEntityMatcher CASE_SUBTYPE_BELOW_SWITCH = belowSwitch("case");

	/** Matches default labels directly in a switch. */
	protected static final IShallowEntityMatcher DEFAULT_SUBTYPE_BELOW_SWITCH = belowSwitch("default");

	/** Matches case and default labels of a switch. */
	protected static final IShallowEntityMatcher ALL_CASE_LABELS = new ShallowEntityOrMatcher(
			CASE_SUBTYPE_BELOW_SWITCH, DEFAULT_SUBTYPE_BELOW_SWITCH);

	/** Matches break statements. */
	protected static final IShallowEntityMatcher BREAK_SUBTYPE = new SubTypeMatcher("break");

	/** Matches return and throw statements. */
	protected static final IShallowEntityMatcher RETURN_OR_THROW_STATEMENTS = new ShallowEntityOrMatcher(
			new SubTypeMatcher("return"), new SubTypeMatcher("throw"));

	/** Returns the executables of a file, each with a name and the entities it is built from. */
	public abstract PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath,
			List<ShallowEntity> entities);

	/** Returns the rules of the language, the first matching one applies; see {@link #addDefaultRules(PairList)}. */
	protected abstract PairList<IShallowEntityMatcher, IControlFlowRule> getRules();

	/** Returns the condition heuristic of the language. */
	protected abstract CLikeConditionHeuristic createConditionHeuristic(IDefUseHeuristic defUseHeuristic);

	/** Returns a new def-use heuristic for one executable. */
	protected IDefUseHeuristic createDefUseHeuristic() {
		return new CLikeDefUseHeuristicBase();
	}

	/** Builds the control flow graph of an executable as returned by {@link #extractExecutables(String, List)}. */
	public ControlFlowGraph createControlFlowGraph(List<ShallowEntity> executableEntities) {
		ControlFlowGraph graph = new ControlFlowGraph(executableEntities);
		IDefUseHeuristic defUseHeuristic = createDefUseHeuristic();
		DataFlowContext context = new DataFlowContext(graph, defUseHeuristic,
				createConditionHeuristic(defUseHeuristic), getRules());
		context.processEntities(executableEntities);
		context.finish();
		return graph;
	}

	/** Appends the rules common to C-like languages. */
	protected static void addDefaultRules(PairList<IShallowEntityMatcher, IControlFlowRule> rules) {
		rules.add(FOR_SUBTYPE, new ForRule(ETokenType.COLON));
		rules.add(new SubTypeMatcher("if"), CLikeDataFlowHeuristicBase::applyIf);
		rules.add(new SubTypeMatcher("while"), CLikeDataFlowHeuristicBase::applyWhile);
		rules.add(new SubTypeMatcher("do"), CLikeDataFlowHeuristicBase::applyDo);
		rules.add(new SubTypeMatcher("switch"), CLikeDataFlowHeuristicBase::applySwitch);
		rules.add(BREAK_SUBTYPE, (entities, context) -> {
			context.appendNode(entities.get(0).includedTokens(), false);
			context.jumpToBreak();
			return 1;
		});
		rules.add(new SubTypeMatcher("continue"), (entities, context) -> {
			context.appendNode(entities.get(0).includedTokens(), false);
			context.jumpToContinue();
			return 1;
		});
		rules.add(RETURN_OR_THROW_STATEMENTS, new ReturnRule());
		rules.add(entity -> entity.getType() == EShallowEntityType.STATEMENT && entity.hasChildren(),
				(entities, context) -> {
					context.processEntities(entities.get(0).getChildren());
					return 1;
				});
		rules.add(entity -> entity.getType() == EShallowEntityType.STATEMENT, new SimpleStatementRule(true));
	}

	/** Matches labels of the given subtype whose parent is a switch. */
	private static IShallowEntityMatcher belowSwitch(String subtype) {
		return entity -> subtype.equals(entity.getSubtype()) && entity.getParent() != null
				&& "switch".equals(entity.getParent().getSubtype());
	}

	/** Builds an if with the else-if and else siblings that follow; returns the entities consumed. */
	private static int applyIf(List<ShallowEntity> entities, DataFlowContext context) {
		ControlFlowNode condition = context.appendConditionNode(
				IControlFlowRule.getParenthesizedTokens(entities.get(0)));
		context.takeOpenEnds();
		context.addOpenEnd(condition, true);
		context.processEntities(entities.get(0).getChildren());
		PairList<ControlFlowNode, Boolean> ends = context.takeOpenEnds();
		context.addOpenEnd(condition, false);

		int consumed = 1;
		if (entities.size() > 1 && "else if".equals(entities.get(1).getSubtype())) {
			consumed += applyIf(entities.subList(1, entities.size()), context);
		} else if (entities.size() > 1 && "else".equals(entities.get(1).getSubtype())) {
			context.processEntities(entities.get(1).getChildren());
			consumed++;
		}
		context.addOpenEnds(ends);
		return consumed;
	}

	/** Builds a while loop. */
	private static int applyWhile(List<ShallowEntity> entities, DataFlowContext context) {
		ControlFlowNode condition = context.appendConditionNode(
				IControlFlowRule.getParenthesizedTokens(entities.get(0)));
		context.takeOpenEnds();
		context.addOpenEnd(condition, true);
		context.enterBreakable(condition);
		context.processEntities(entities.get(0).getChildren());
		context.linkOpenEndsTo(condition);
		context.addOpenEnd(condition, false);
		context.leaveBreakable();
		return 1;
	}

	/** Builds a do loop with the while sibling that follows. */
	private static int applyDo(List<ShallowEntity> entities, DataFlowContext context) {
		ControlFlowNode start = context.appendNode(entities.get(0).ownStartTokens().subList(0, 1), false);
		boolean hasWhile = entities.size() > 1 && "while".equals(entities.get(1).getSubtype())
				&& !entities.get(1).hasChildren();
		ControlFlowNode condition = null;
		if (hasWhile) {
			condition = context.createConditionNode(IControlFlowRule.getParenthesizedTokens(entities.get(1)));
		}
		context.enterBreakable(hasWhile ? condition : start);
		context.processEntities(entities.get(0).getChildren());
		if (hasWhile) {
			context.appendNode(condition);
			context.takeOpenEnds();
			ControlFlowNode.link(condition, start, true);
			context.addOpenEnd(condition, false);
		}
		context.leaveBreakable();
		return hasWhile ? 2 : 1;
	}

	/** Builds a switch; its case labels are reached from the head. */
	private static int applySwitch(List<ShallowEntity> entities, DataFlowContext context) {
		ShallowEntity switchEntity = entities.get(0);
		ControlFlowNode head = context.appendNode(IControlFlowRule.getParenthesizedTokens(switchEntity), true);
		context.takeOpenEnds();
		context.getSwitchHeads().push(head);
		context.enterBreakable(null);
		context.processEntities(switchEntity.getChildren());
		context.getSwitchHeads().pop();
		if (switchEntity.getChildren().stream().noneMatch(DEFAULT_SUBTYPE_BELOW_SWITCH::matches)) {
			context.addOpenEnd(head, null);
		}
		context.leaveBreakable();
		return 1;
	}
}
