/*
 * Builds a forest of ExceptionsTree nodes from parent–child edges, with the language support's
 * built-in edges first and the project's edges after. A name-keyed map gives each exception name
 * one node, so edges naming the same exception share it. A node first met as a parent has an
 * unknown parent until some edge names it as a child. Parentless nodes become roots if the
 * language support recognises them, otherwise they go under a synthetic node. Roots are then
 * pruned bottom-up and only after that counted, so counts cover kept nodes only.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stores a list of Exceptions as a tree and manages this exceptions tree.
 */
public class ExceptionsTreeManager {

	/**
	 * Used as both name and map key of the synthetic node, and copied into the parentId of every
	 * exception moved under it.
	 */
	protected static final String NAME_FOR_EXCEPTIONS_WITHOUT_KNOWN_ROOT = "<Unknown root exception>";

	private final ILanguageSpecificExceptionSupport languageSupport;

	public ExceptionsTreeManager(ILanguageSpecificExceptionSupport languageSupport) {
		this.languageSupport = languageSupport;
	}

	/**
	 * Creates an exceptions tree from the list of exceptions. The root exceptions are returned.
	 */
	public List<ExceptionsTree> createExceptionsTree(List<ExceptionsTreeEdge> exceptionTreeEdgesFromProject) {
		// A node's source comes from the edge that first creates it, so listing built-in edges
		// first lets them fix the source of names that also appear in project edges.
		List<ExceptionsTreeEdge> allExceptionEdges = new ArrayList<>();
		allExceptionEdges.addAll(languageSupport.getLanguageSpecificExceptions());
		allExceptionEdges.addAll(exceptionTreeEdgesFromProject);

		Map<String, ExceptionsTree> exceptionsTreeByExceptionName = new HashMap<>();
		insertExceptionEdgesIntoTree(allExceptionEdges, exceptionsTreeByExceptionName);

		List<ExceptionsTree> rootNodes = getRootNodes(exceptionsTreeByExceptionName);
		// Example: CORE root R → LANGUAGE A → LANGUAGE leaf B: B is dropped from A, then A, now
		// childless, is dropped from R, while R itself stays because CORE keeps childless nodes.
		rootNodes.forEach(ExceptionsTree::pruneChildren);
		rootNodes.removeIf(ExceptionsTree::shouldBePruned);
		// Counts leaf descendants: R → A → leaves B and C gives A = 2 + 0 + 0 = 2 and R = 0 leaf
		// children + 2 = 2.
		rootNodes.forEach(ExceptionsTree::updateCountValues);

		return rootNodes;
	}

	protected void insertExceptionEdgesIntoTree(List<ExceptionsTreeEdge> exceptionTreeEdges, Map<String, ExceptionsTree> exceptionsTreeByExceptionName) {
		for (ExceptionsTreeEdge edge : exceptionTreeEdges) {
			ExceptionsTree exceptionsChild = getOrCreateExceptionsTreeForChildException(exceptionsTreeByExceptionName, edge);
			ExceptionsTree exceptionsParent = getOrCreateExceptionsTreeForParentException(exceptionsTreeByExceptionName, edge);

			// A child already in the parent's list is not added again, so repeated edges create no
			// duplicates.
			exceptionsParent.addChild(exceptionsChild);
		}
	}

	private static ExceptionsTree getOrCreateExceptionsTreeForChildException(Map<String, ExceptionsTree> exceptionsTreeByExceptionName, ExceptionsTreeEdge edge) {
		if (exceptionsTreeByExceptionName.containsKey(edge.getExceptionName())) {
			ExceptionsTree exceptionNode = exceptionsTreeByExceptionName.get(edge.getExceptionName());
			// Only an unknown parent is filled in, so the first edge naming this node as a child
			// fixes its parentId; a later edge still adds it to another parent's children.
			if (exceptionNode.isParentExceptionUnknown()) {
				exceptionNode.setParentId(edge.getParentExceptionName());
			}
			return exceptionNode;
		} else {
			// Optional.of throws NullPointerException if the edge has no parent name.
			return createAndInsertExceptionsTree(edge.getExceptionName(), Optional.of(edge.getParentExceptionName()),
					edge.getExceptionSource(), exceptionsTreeByExceptionName);
		}
	}

	private static ExceptionsTree getOrCreateExceptionsTreeForParentException(Map<String, ExceptionsTree> exceptionsTreeByException, ExceptionsTreeEdge edge) {
		ExceptionsTree exceptionsTree = exceptionsTreeByException.get(edge.getParentExceptionName());
		if (exceptionsTree == null) {
			// The new parent gets the edge's source and an unknown parent, which a later edge may
			// fill in.
			createAndInsertExceptionsTree(edge.getParentExceptionName(), Optional.empty(), edge.getExceptionSource(), exceptionsTreeByException);
		}
		return exceptionsTreeByException.get(edge.getParentExceptionName());
	}

	/**
	 * Any existing entry of the same name is replaced in the map.
	 */
	private static ExceptionsTree createAndInsertExceptionsTree(String exceptionName, Optional<String> parentExceptionName, EExceptionSource exceptionSource, Map<String, ExceptionsTree> exceptionsTreeByException) {
		ExceptionsTree exceptionNode = new ExceptionsTree();
		exceptionNode.setName(exceptionName);
		exceptionNode.setExceptionSource(exceptionSource);
		if (parentExceptionName.isPresent()) {
			exceptionNode.setParentId(parentExceptionName.get());
		} else {
			exceptionNode.setParentIdIsUnknown();
		}

		exceptionsTreeByException.put(exceptionName, exceptionNode);
		return exceptionNode;
	}

	/**
	 * Returns the root nodes. If any root node doesn't have a known root exception,
	 * they will be added to a synthetic exception "<Unknown root exception>".
	 */
	private List<ExceptionsTree> getRootNodes(Map<String, ExceptionsTree> exceptionsTreeByExceptionName) {
		// Inserted into the map before iterating its values, so the loop must skip it explicitly.
		ExceptionsTree exceptionsWithUnknownRoot = createAndInsertExceptionsTree(NAME_FOR_EXCEPTIONS_WITHOUT_KNOWN_ROOT, Optional.empty(),
				EExceptionSource.SYNTHETIC_EXCEPTION, exceptionsTreeByExceptionName);

		List<ExceptionsTree> exceptionsTrees = new ArrayList<>();
		for (ExceptionsTree exceptionsSubTree : exceptionsTreeByExceptionName.values()) {
			// Nodes with a known parent are reached through that parent and are not roots.
			if (exceptionsSubTree == exceptionsWithUnknownRoot || !exceptionsSubTree.isParentExceptionUnknown()) {
				continue;
			}

			if (languageSupport.isRootException(exceptionsSubTree.getName())) {
				exceptionsTrees.add(exceptionsSubTree);
			} else {
				exceptionsWithUnknownRoot.addChild(exceptionsSubTree);
				exceptionsSubTree.setParentId(exceptionsWithUnknownRoot.getName());
			}
		}

		// The synthetic node is returned only if it received children; root order follows HashMap
		// iteration and is unspecified.
		if (!exceptionsWithUnknownRoot.getChildren().isEmpty()) {
			exceptionsTrees.add(exceptionsWithUnknownRoot);
		}
		return exceptionsTrees;
	}
}
