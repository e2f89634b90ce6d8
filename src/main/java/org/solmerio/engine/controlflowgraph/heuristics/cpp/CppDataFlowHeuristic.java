/*
 * Supplies the C++ specific parts of building control flow graphs: a static table that pairs
 * entity matchers with control-flow rules, the choice of which method entities become executables,
 * and the C++ condition heuristic. RULES is filled once in the static initializer. getRules copies
 * it and then appends the base class defaults, so the C++ entries come before the defaults in the
 * returned list. extractExecutables lists every method entity and keeps only those that have a
 * body or are constructors and that are not inside a union, a lambda or preprocessor code, each
 * under its method name.
 */
package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDataFlowHeuristicBase;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.rules.CPPMethodRule;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.rules.GotoRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.CaseLabelRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ForRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IgnoreRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.ReturnRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.SimpleStatementRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityTokenPatternMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityTypeMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.SimpleStatementMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.SubTypeMatcher;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class tries to generate a control flow graph from source code of C++ for
 * use in data-flow analysis.
 * 
 */
public class CppDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	/** Rules to parse C++ code. */
	private static final PairList<IShallowEntityMatcher, IControlFlowRule> RULES = new PairList<>();

	/** Matcher for assembly code */
	protected static final IShallowEntityMatcher ASSEMBLER_CODE_MATCHER = new IShallowEntityMatcher() {
		@Override
		public boolean matches(ShallowEntity entity) {
			// An entity matches if its subtype is one of the three inline assembler kinds, or if
			// its first own start token begins with "__ASM"; the size check keeps get(0) from
			// running on an entity without start tokens.
			return CollectionUtils
					.asHashSet("inline assembler call", "inline assembler block", "inline assembler function")
					.contains(entity.getSubtype()) ||
					(entity.ownStartTokens().size() > 0 && entity.ownStartTokens().get(0).getText().startsWith("__ASM"));
		}
	};

	/** Matcher for macro */
	protected static final IShallowEntityMatcher EXPANDED_MACRO_MATCHER = new IShallowEntityMatcher() {
		@Override
		public boolean matches(ShallowEntity entity) {
			return entity.getSubtype().equals("expanded macro");
		}
	};

	/**
	 * Matches calls to exit, abort, terminate, quick_exit and _Exit, optionally in
	 * the std namespace. It is assumed that these statements end data flow in this
	 * branch of the control flow.
	 */
	protected static final IShallowEntityMatcher TERMINATE_OR_ABORT_STATEMENTS = new ShallowEntityOrMatcher(
			new ShallowEntityTokenPatternMatcher(new TokenPattern().alternative(
					new TokenPattern()
							.optional(TokenPattern.text("std"), ETokenType.SCOPE)
							.alternative(TokenPattern.text("exit"),
									TokenPattern.text("abort"),
									TokenPattern.text("terminate"),
									TokenPattern.text("quick_exit"),
									TokenPattern.text("_Exit"))
							.sequence(ETokenType.LPAREN))));

	/**
	 * Matches things like <code>X;</code>. This is code that does not have any
	 * effect whatsoever.
	 */
	protected static final IShallowEntityMatcher SINGLE_IDENTIFIER_STATEMENTS = new ShallowEntityTokenPatternMatcher(
			new TokenPattern().sequence(ETokenType.IDENTIFIER, ETokenType.SEMICOLON));

	static {
		// Range-based for loops split the loop variable from the range at the colon.
		RULES.add(FOR_SUBTYPE, new ForRule(ETokenType.COLON));
		// "foreach" loops split at the text "in" or at a comma, while "for each" loops below split
		// only at "in".
		RULES.add(new SubTypeMatcher("foreach"),
				new ForRule(token -> token.getText().equals("in") || token.getType() == ETokenType.COMMA));
		RULES.add(new SubTypeMatcher("for each"), new ForRule(token -> token.getText().equals("in")));
		RULES.add(new SimpleStatementMatcher("goto"), new GotoRule());
		RULES.add(ShallowEntityTypeMatcher.METHOD_MATCHER, new CPPMethodRule());

		// Assembler code and expanded macros are each treated as a single simple statement rather
		// than being parsed further.
		RULES.add(ASSEMBLER_CODE_MATCHER, new SimpleStatementRule(false));
		RULES.add(EXPANDED_MACRO_MATCHER, new SimpleStatementRule(false));

		// Calls to exit, abort and the like reuse ReturnRule, so the branch containing them ends
		// as if it had returned.
		RULES.add(TERMINATE_OR_ABORT_STATEMENTS, new ReturnRule());

		// A statement such as "X;" has no effect and is skipped by IgnoreRule.
		RULES.add(SINGLE_IDENTIFIER_STATEMENTS, new IgnoreRule());

		// Case and default labels below a switch are wired up, with break, return and throw
		// statements ending a case.
		RULES.add(ALL_CASE_LABELS, new CaseLabelRule(true, CASE_SUBTYPE_BELOW_SWITCH, DEFAULT_SUBTYPE_BELOW_SWITCH,
				BREAK_SUBTYPE, RETURN_OR_THROW_STATEMENTS, "case", ":"));
	}

	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executableMethods = new PairList<>();
		// This is true for an entity whose own start tokens contain the union keyword; it is used
		// below to find a union among a method's parents.
		Predicate<ShallowEntity> isUnionShallowEntity = parentEntity -> TokenStreamUtils
				.contains(parentEntity.ownStartTokens(), ETokenType.UNION);

		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			if (ShallowEntityTraversalUtils.findParentEntity(methodEntity, isUnionShallowEntity).isPresent()) {
				// skip methods nested in unions
				continue;
			}
			// A method without child entities is only a declaration such as "int f();", but
			// constructors are kept even when they have no children.
			if (methodEntity.getChildren().isEmpty() && !"constructor".equals(methodEntity.getSubtype())) {
				// skip methods without body, like "int function(...);", except constructors
				continue;
			}

			// Lambda expressions also appear as method entities, but they are not extracted as
			// executables of their own.
			if ("lambda expression".equals(methodEntity.getSubtype())) {
				continue;
			}

			if ("preprocessor code".equals(methodEntity.getSubtype())) {
				// skip preprocessor-shielded code
				continue;
			}

			// The name becomes the key of the pair, so a method without a name fails this
			// assertion.
			CCSMAssert.isNotNull(methodEntity.getName());
			executableMethods.add(methodEntity.getName(), Collections.singletonList(methodEntity));
		}
		return executableMethods;
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		// Copying keeps addDefaultRules from appending to the shared static RULES on every call.
		PairList<IShallowEntityMatcher, IControlFlowRule> rules = new PairList<>(RULES);
		addDefaultRules(rules);
		return rules;
	}

	/** {@inheritDoc} */
	@Override
	protected CppConditionHeuristic createConditionHeuristic(IDefUseHeuristic defUseHeuristic) {
		// This heuristic adds C++ handling for null checks and has_value() calls when conditions
		// are parsed.
		return new CppConditionHeuristic(defUseHeuristic);
	}
}
