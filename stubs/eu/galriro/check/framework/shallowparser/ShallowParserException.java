// Stand-in for the check framework's shallow parser exception (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser;

/** Thrown if shallow parsing is not possible. */
public class ShallowParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShallowParserException(String message) {
		super(message);
	}
}
