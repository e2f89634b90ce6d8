// Stand-in for the check framework's Matlab action AST node (the maker's language engine is not served).
package eu.galriro.check.matlab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A node of the syntax tree of Matlab (Stateflow) action language code. */
public class MatlabActionAstNode {

	private final String type;

	private final String text;

	private final List<MatlabActionAstNode> children = new ArrayList<>();

	/** Constructor; text is the identifier, literal or operator of the node, or null. */
	public MatlabActionAstNode(String type, String text, MatlabActionAstNode... children) {
		this.type = type;
		this.text = text;
		Collections.addAll(this.children, children);
	}

	/** Returns the kind of node, e.g. "ASSIGNMENT" or "CALL". */
	public String getType() {
		return type;
	}

	/** Returns the identifier, literal or operator, or null. */
	public String getText() {
		return text;
	}

	/** Returns the children. */
	public List<MatlabActionAstNode> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** Adds a child. */
	public void addChild(MatlabActionAstNode child) {
		children.add(child);
	}

	/** Returns a short representation, e.g. ASSIGNMENT(ID[x], BINARY[+](ID[y], NUMBER[1])). */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(type);
		if (text != null) {
			builder.append('[').append(text).append(']');
		}
		if (!children.isEmpty()) {
			builder.append('(');
			for (int i = 0; i < children.size(); i++) {
				if (i > 0) {
					builder.append(", ");
				}
				builder.append(children.get(i));
			}
			builder.append(')');
		}
		return builder.toString();
	}
}
