// Stand-in for the check framework's shallow entity visitor (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser.framework;

/** Visitor for the traversal of shallow entity trees. */
public interface IShallowEntityVisitor {

	/** Called before the children of the entity are visited; returns whether to visit them. */
	boolean visit(ShallowEntity entity);

	/** Called after the children of the entity were visited (or skipped). */
	void endVisit(ShallowEntity entity);
}
