/*
 * Adapts the generic naming check to C#. Accessor methods with the listed subtypes are excluded
 * from method checks. Properties and events are named like methods rather than attributes, and all
 * other attributes take the inherited check.
 */
package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This analyzer checks the naming convention for C# programs.
 */
public class CsNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor */
	public CsNamingConventionAnalyzer() {
		super(ELanguage.CS);
	}

	/**
	 * Accessor subtypes, including their empty forms, handed to the base analyzer through
	 * getExcludedMethodSubTypes.
	 */
	private static final Set<String> EXCLUDED_METHOD_SUBTYPES = Set.of("get", "set", "init", "empty get",
			"empty set", "empty init");

	/** {@inheritDoc} */
	@Override
	protected Set<String> getExcludedMethodSubTypes() {
		return EXCLUDED_METHOD_SUBTYPES;
	}

	/** {@inheritDoc} */
	@Override
	protected void checkAttribute(TokenElementInfo element, ShallowEntity entity) {
		if (entity.getSubtype().equals("property") || entity.getSubtype().equals("event")) {
			// Only the part after the last dot is checked, so a qualified name such as IFoo.Bar is
			// judged as Bar.
			String simpleName = StringUtils.getLastPart(entity.getName(), ".");
			checkEntityWithGivenName(element, entity, simpleName,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.METHODS), methodPattern);
		} else {
			super.checkAttribute(element, entity);
		}
	}
}
