package com.melnevo.index.testgap.treemap;

import java.awt.Color;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

/**
 * A tree map node of a method-based tree map: an inner node for a folder or file, or a leaf for a method whose area
 * is its length.
 */
public class MethodBasedTreeMapNode extends TreeMapNodeBase<Void> {

	/** The name of the method; null for an inner node. */
	@JsonProperty("methodName")
	private String methodName;

	/** The start offset of the method. */
	@JsonProperty("start")
	private int start;

	/** The end offset of the method. */
	@JsonProperty("end")
	private int end;

	/** The test gap state of the method; null if none. */
	@JsonProperty("testGapState")
	private ETestGapState testGapState;

	/** The number of executions of the method; -1 if none. */
	@JsonProperty("executionCount")
	private long executionCount = -1;

	/** Creates the root node. */
	public MethodBasedTreeMapNode() {
		this("", 0, null);
	}

	/** Creates an inner node. */
	private MethodBasedTreeMapNode(String uniformPath, double area, Color color) {
		super(uniformPath, area, color);
	}

	/** Creates the node of an assessed method in the state. */
	public MethodBasedTreeMapNode(AssessedMethodData method, ETestGapState testGapState) {
		this(method.getLocation().getUniformPath(), method.getLocation().getRegion(), method.getMethodName(),
				getColor(testGapState));
		this.testGapState = testGapState;
	}

	/** Creates a method node. */
	private MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, Color color) {
		super(uniformPath, region.getLength(), color);
		this.methodName = methodName;
		this.start = region.getStart();
		this.end = region.getEnd();
	}

	/** Creates the node of a method with its usage: never executed methods are red, the others green. */
	public static MethodBasedTreeMapNode createMethodNode(UsageInfo usageInfo) {
		Color color = Color.GREEN;
		if (usageInfo.getExecutionCount() == 0) {
			color = Color.RED;
		}
		MethodBasedTreeMapNode node = new MethodBasedTreeMapNode(usageInfo.getUniformPath(),
				usageInfo.getAssociatedRegion(), usageInfo.getMethodInfo().getMethodName(), color);
		node.executionCount = usageInfo.getExecutionCount();
		return node;
	}

	/** Returns the color of a test gap state. */
	private static Color getColor(ETestGapState state) {
		return switch (state) {
		case UNCHANGED, NOT_EXECUTED -> Color.LIGHT_GRAY;
		case TESTED_CHURN, EXECUTED -> Color.GREEN;
		case UNTESTED_ADDITION -> Color.RED;
		case UNTESTED_CHANGE -> Color.ORANGE;
		};
	}

	/** Returns the node at the uniform path below the root, creating the missing nodes along the path. */
	public static MethodBasedTreeMapNode findOrCreateNode(MethodBasedTreeMapNode root, String uniformPath) {
		MethodBasedTreeMapNode node = root;
		for (String segment : UniformPathUtils.splitPath(uniformPath)) {
			MethodBasedTreeMapNode child = findInnerChild(node, segment);
			if (child == null) {
				child = new MethodBasedTreeMapNode(UniformPathUtils.concatenate(node.getUniformPath(), segment), 0,
						null);
				node.addChild(child);
			}
			node = child;
		}
		return node;
	}

	/** Returns the inner child with the name, or null; method nodes share their file's path and don't count. */
	private static MethodBasedTreeMapNode findInnerChild(MethodBasedTreeMapNode node, String name) {
		for (ITreeMapNode<Void> child : node.getChildren()) {
			MethodBasedTreeMapNode childNode = (MethodBasedTreeMapNode) child;
			if (childNode.methodName == null
					&& childNode.getUniformPath().equals(UniformPathUtils.concatenate(node.getUniformPath(), name))) {
				return childNode;
			}
		}
		return null;
	}
}
