package eu.galriro.check.framework.core.ruleset;

public interface IRulesetRule {

}
