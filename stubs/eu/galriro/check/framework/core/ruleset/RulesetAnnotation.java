package eu.galriro.check.framework.core.ruleset;

public class RulesetAnnotation {

}
