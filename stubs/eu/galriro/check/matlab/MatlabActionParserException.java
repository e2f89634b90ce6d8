// Stand-in for the check framework's Matlab action parser exception (the maker's language engine is not served).
package eu.galriro.check.matlab;

/** Thrown if action language code cannot be parsed. */
public class MatlabActionParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MatlabActionParserException(String message) {
		super(message);
	}
}
