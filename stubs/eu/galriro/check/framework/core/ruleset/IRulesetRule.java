// Stand-in for the check framework's ruleset rule (the maker's language engine is not served).
package eu.galriro.check.framework.core.ruleset;

/** A rule of a coding ruleset (implemented by the constants of a ruleset's rule enum). */
public interface IRulesetRule {

	/** Returns the id of the rule within its ruleset. */
	String getRuleId();

	/** Returns the text of the rule. */
	String getRuleText();

	/** Returns the name of the ruleset. */
	String getRulesetName();
}
