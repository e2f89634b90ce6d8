package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.treemap.MethodTreeMapNode;
import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Treemap builder that visualizes methods using a treemap. Additionally, the builder shows a state for the methods
 * that describes if they are changed or unchanged since the last passed test run.
 */
public class ChangeMethodsTreeMapBuilder {

	/**
	 * When several states apply, getState decides the precedence: changed coverage wins over
	 * modification.
	 */
	public enum State {
		UNCHANGED("Unchanged since the last run passed", UNCHANGED_COLOR), UNCHANGED_METHOD_COVER_CHANGED(
				"Unchanged method but method coverage changed since the last run passed",
				UNCHANGED_METHOD_COVER_CHANGED_COLOR), MODIFIED("Modified since the last run passed", MODIFIED_COLOR);

		/** Description of the state. */
		public final String description;

		/** Color of the state. */
		public final Color color;

		/**
		 * Constructor.
		 */
		State(String description, Color color) {
			this.description = description;
			this.color = color;
		}

	}

	/** Methods shown in the treemap */
	private List<AssociatedMethodInfo> allMethods;

	/** Methods whose coverage changed since the last passed test; they are marked accordingly */
	private final Set<AssociatedMethodInfo> addedMethods;

	/** Timestamp of the last passed test. If method is changed after this timestamp, it is marked as modified*/
	private final long lastPassedTestTimestamp;

	/**
	 * State's constants read these fields. Reading them initializes this class first, so the
	 * colors are set before the enum is built.
	 */
	private static final Color UNCHANGED_COLOR = Color.decode(ETrafficLightColor.GREEN.getHexValue());
	private static final Color UNCHANGED_METHOD_COVER_CHANGED_COLOR = Color.decode("#17becf"); // info blue
	private static final Color MODIFIED_COLOR = Color.decode(ETrafficLightColor.ORANGE.getHexValue());

	/** Constructor */
	public ChangeMethodsTreeMapBuilder(List<AssociatedMethodInfo> allMethods,
			Set<AssociatedMethodInfo> addedMethods, long lastPassedTestTimestamp, boolean excludeUnchangedMethods) {
		this.lastPassedTestTimestamp = lastPassedTestTimestamp;
		this.addedMethods = addedMethods;
		this.allMethods = allMethods;

		if (excludeUnchangedMethods) {
			// getState reads addedMethods and lastPassedTestTimestamp, so both must be assigned
			// before this filter runs.
			this.allMethods = allMethods.stream().filter(m -> getState(m) != State.UNCHANGED).collect(Collectors.toList());
		}
		// Sorting by location keeps methods of the same file together. Without filtering, this
		// sorts the caller's list in place, so that list must be mutable.
		this.allMethods.sort(Comparator.comparing(AssociatedMethodInfo::getLocation));
	}

	/**
	 * Builds the hierarchical tree map.
	 */
	public TreeMapNode buildTreeMap() throws StorageException, TreeMapBuilderException {
		TreeMapNode root = new TreeMapNode("", 0, "", null);

		for (AssociatedMethodInfo method : allMethods) {
			String path = method.getLocation().getUniformPath();
			TreeMapNode rootNode = findOrCreateNode(root, path);
			rootNode.addChild(createMethodNode(method));
		}
		root.recalculateAreaAggregates();
		return root;
	}

	private MethodTreeMapNode createMethodNode(AssociatedMethodInfo method) {
		State state = getState(method);
		OffsetBasedRegion region = method.getAssociatedRegion();
		int start = region.getStart();
		int end = region.getEnd();

		return new MethodTreeMapNode(method.getUniformPath(), method.getMethodName(), start, end, region.getLength(),
				state.description, state.color);
	}

	/**
	 * The timestamp test is strict: a method last changed exactly at the last passed test counts
	 * as unchanged.
	 */
	private State getState(AssociatedMethodInfo method) {
		if (addedMethods.contains(method)) {
			return State.UNCHANGED_METHOD_COVER_CHANGED;
		}

		if (method.getLastChangedTimestamp() > lastPassedTestTimestamp) {
			return State.MODIFIED;
		}
		return State.UNCHANGED;
	}

	/**
	 * Walks the path segments from the root and creates any missing intermediate node. The cast
	 * assumes every node on a path segment is a TreeMapNode.
	 */
	private static TreeMapNode findOrCreateNode(TreeMapNode root, String uniformPath) {
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		TreeMapNode currentNode = root;

		for (String part : parts) {
			TreeMapNode child = (TreeMapNode) currentNode.getChild(part);
			if (child != null) {
				currentNode = child;
			} else {
				// A child's uniform path is built from its parent's path; the root's path is
				// empty.
				String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
				child = new TreeMapNode(childUniformPath, 0, "", null);
				currentNode.addChild(child);
				currentNode = child;
			}
		}
		return currentNode;
	}

}
