// Stand-in for the check framework's shallow entity (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A node of the shallow parse tree: a type, method, attribute, statement or meta entity spanning a range of the
 * token list of a file.
 */
public class ShallowEntity implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private final EShallowEntityType type;

	private final String subtype;

	private final String name;

	private final List<IToken> allTokensOfFile;

	private final int startTokenIndex;

	/** Index after the last token of the entity. */
	private int endTokenIndex;

	private ShallowEntity parent;

	private final List<ShallowEntity> children = new ArrayList<>();

	private boolean completed = true;

	/** For top level entities: the list of all top level entities of the file. */
	private List<ShallowEntity> topLevelEntities = Collections.emptyList();

	/** Constructor; the entity ends where {@link #setEndTokenIndex(int)} says. */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, List<IToken> allTokensOfFile,
			int startTokenIndex) {
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.allTokensOfFile = allTokensOfFile;
		this.startTokenIndex = startTokenIndex;
		this.endTokenIndex = startTokenIndex;
	}

	/** Sets the index after the last token of the entity. */
	public void setEndTokenIndex(int endTokenIndex) {
		this.endTokenIndex = endTokenIndex;
	}

	/** Marks the entity as not completely parsed (e.g. a missing closing brace). */
	public void setIncomplete() {
		completed = false;
	}

	/** Adds a child entity. */
	public void addChild(ShallowEntity child) {
		child.parent = this;
		children.add(child);
	}

	/** Sets the list of all top level entities, for a top level entity. */
	public void setTopLevelEntities(List<ShallowEntity> topLevelEntities) {
		this.topLevelEntities = topLevelEntities;
	}

	/** Returns the entities on the same level: the parent's children, or the top level entities. */
	public List<ShallowEntity> getSiblings() {
		if (parent == null) {
			return Collections.unmodifiableList(topLevelEntities);
		}
		return parent.getChildren();
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype, e.g. "class", "method" or "if". */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name, or null for entities without a name. */
	public String getName() {
		return name;
	}

	/** Returns the parent, or null for top level entities. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Returns the children. */
	public List<ShallowEntity> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** Whether there are children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Whether the entity was parsed completely. */
	public boolean isCompleted() {
		return completed;
	}

	/** Whether the entity spans no tokens. */
	public boolean isEmpty() {
		return endTokenIndex <= startTokenIndex;
	}

	/** Returns all tokens of the file the entity stems from. */
	public List<IToken> getAllTokensOfFile() {
		return allTokensOfFile;
	}

	/** Returns the index of the first token in {@link #getAllTokensOfFile()}. */
	public int getStartTokenIndex() {
		return startTokenIndex;
	}

	/** Returns the index after the last token in {@link #getAllTokensOfFile()}. */
	public int getEndTokenIndex() {
		return endTokenIndex;
	}

	/** Returns all tokens of the entity, including those of its children. */
	public UnmodifiableList<IToken> includedTokens() {
		return new UnmodifiableList<>(allTokensOfFile.subList(startTokenIndex, endTokenIndex));
	}

	/** Returns the tokens before the first child, or all tokens if there are no children. */
	public UnmodifiableList<IToken> ownStartTokens() {
		if (children.isEmpty()) {
			return includedTokens();
		}
		return new UnmodifiableList<>(allTokensOfFile.subList(startTokenIndex, children.get(0).startTokenIndex));
	}

	/** Returns the tokens after the last child, or none if there are no children. */
	public UnmodifiableList<IToken> ownEndTokens() {
		if (children.isEmpty()) {
			return new UnmodifiableList<>(Collections.emptyList());
		}
		return new UnmodifiableList<>(
				allTokensOfFile.subList(children.get(children.size() - 1).endTokenIndex, endTokenIndex));
	}

	/** Returns the 1-based line of the first token. */
	public int getStartLine() {
		return isEmpty() ? 1 : allTokensOfFile.get(startTokenIndex).getLineNumber() + 1;
	}

	/** Returns the 1-based line of the last token. */
	public int getEndLine() {
		if (isEmpty()) {
			return getStartLine();
		}
		IToken last = allTokensOfFile.get(endTokenIndex - 1);
		return last.getLineNumber() + 1 + (int) last.getText().chars().filter(c -> c == '\n').count();
	}

	/** Returns the offset of the first character. */
	public int getStartOffset() {
		return isEmpty() ? 0 : allTokensOfFile.get(startTokenIndex).getOffset();
	}

	/** Returns the offset of the last character (inclusive). */
	public int getEndOffset() {
		return isEmpty() ? 0 : allTokensOfFile.get(endTokenIndex - 1).getEndOffset();
	}

	/** Returns a one-line description of this entity without its children. */
	public String toLocalString() {
		String result = type + ": " + subtype;
		if (name != null) {
			result += ": " + name;
		}
		return result + " (lines " + getStartLine() + "-" + getEndLine() + ")";
	}

	@Override
	public String toString() {
		return toLocalString();
	}

	/** Traverses this entity and its children with the given visitor. */
	public void traverse(IShallowEntityVisitor visitor) {
		if (visitor.visit(this)) {
			traverse(children, visitor);
		}
		visitor.endVisit(this);
	}

	/** Traverses the given entities and their children with the given visitor. */
	public static void traverse(Collection<ShallowEntity> entities, IShallowEntityVisitor visitor) {
		for (ShallowEntity entity : new ArrayList<>(entities)) {
			entity.traverse(visitor);
		}
	}

	/**
	 * Returns a copy of this entity and its children over the given token list; the index map gives for each old
	 * token index (and the end index) the new one. Children for which the filter is false are left out.
	 */
	public ShallowEntity copy(List<IToken> tokens, int[] indexMap, Predicate<ShallowEntity> filter) {
		ShallowEntity copy = new ShallowEntity(type, subtype, name, tokens, indexMap[startTokenIndex]);
		copy.endTokenIndex = indexMap[endTokenIndex];
		copy.completed = completed;
		for (ShallowEntity child : children) {
			if (filter.test(child)) {
				copy.addChild(child.copy(tokens, indexMap, filter));
			}
		}
		return copy;
	}
}
