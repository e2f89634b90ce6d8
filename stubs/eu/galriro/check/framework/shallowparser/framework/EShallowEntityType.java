// Stand-in for the check framework's shallow entity types (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser.framework;

/** The kinds of entities the shallow parser creates. */
public enum EShallowEntityType {
	/** Types such as classes, structs, interfaces and enums. */
	TYPE,
	/** Methods and functions. */
	METHOD,
	/** Attributes of types and global variables. */
	ATTRIBUTE,
	/** Statements within methods. */
	STATEMENT,
	/** Meta information such as package declarations, imports, namespaces and preprocessor directives. */
	META
}
