/*
 * Immutable value describing one rule of a ruleset: its id, its text and the name of the ruleset
 * it belongs to. Jackson builds it through the annotated constructor and writes it through the
 * annotated fields. Equality and hashing cover all three values.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Information about the ruleset affected by the finding including the ruleId, the rule text and the ruleset name
 */
@ExportToTypeScript
public class RulesetInfo {

  /**
   * The same constants name both the serialized fields and the creator parameters, so reading and
   * writing a JSON object always use identical keys.
   */
  private static final String RULE_ID_PROPERTY = "ruleId";
  private static final String RULE_TEXT_PROPERTY = "ruleText";
  private static final String RULESET_NAME_PROPERTY = "rulesetName";

  @JsonProperty(RULE_ID_PROPERTY)
  public final String ruleId;

  @JsonProperty(RULE_TEXT_PROPERTY)
  private final String ruleText;

  @JsonProperty(RULESET_NAME_PROPERTY)
  private final String rulesetName;

  /**
   * The fields are final, so Jackson must build instances through this constructor. Any of the
   * three values may be null.
   */
  @JsonCreator
  public RulesetInfo(@JsonProperty(RULE_ID_PROPERTY) String ruleId, @JsonProperty(RULE_TEXT_PROPERTY) String ruleText,
		  @JsonProperty(RULESET_NAME_PROPERTY) String rulesetName) {
    this.ruleId = ruleId;
    this.ruleText = ruleText;
    this.rulesetName = rulesetName;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // Comparing exact classes means an instance of a subclass is never equal to an instance of
    // this class.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    RulesetInfo that = (RulesetInfo) other;
    return Objects.equals(ruleId, that.ruleId) && Objects.equals(ruleText, that.ruleText)
			&& Objects.equals(rulesetName, that.rulesetName);
  }

  @Override
  public int hashCode() {
    // Hashes the same three values that equals compares, so equal instances give equal hashes.
    // Objects.hash also accepts null values.
    return Objects.hash(ruleId, ruleText, rulesetName);
  }
}
