/*
 * Builds one finding descriptor with a changed enablement, a property description and a referenced
 * option. It then checks that a clone made with a new description keeps each of these values.
 */
package org.solmerio.engine.index.configuration.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Tests the finding descriptors that an analysis template holds. */
class FindingDescriptorTest {

	/** A clone with an overriding description differs from its original in the description alone. */
	@Test
	void cloneKeepsAllButTheDescription() throws Exception {
		// The default enablement passed here is RED, which the clone must keep even though the
		// current enablement changes next.
		FindingDescriptor finding = new FindingDescriptor("S100", "Naming", EAnalysisTool.SONAR_LINT,
				Set.of(ELanguage.JAVA), EFindingEnablement.RED, "built-in", true);
		// Setting the value to "YELLOW" changes the current enablement, which is why getEnablement
		// and getDefaultFindingEnablement differ on the clone.
		finding.setValue("YELLOW");
		finding.setPropertyDescription("Value", "The actual value.");
		BooleanOptionDescriptor option = new BooleanOptionDescriptor("strict", "Strict naming");
		finding.addReferencedOption(option);

		FindingDescriptor clone = finding.cloneWithUpdatedFindingDescription("overridden");
		// Only the description differs, while the auto-allowed flag from the constructor's final
		// argument carries over.
		assertEquals("overridden", clone.getDescription());
		assertTrue(clone.isAutoAllowed());
		assertEquals(EFindingEnablement.RED, clone.getDefaultFindingEnablement());
		assertEquals(EFindingEnablement.YELLOW, clone.getEnablement());
		assertEquals(Map.of("Value", "The actual value."), clone.getPropertyDescriptions());
		// The option added to the original must appear as the clone's only referenced option.
		assertEquals(Set.of(option), clone.getReferencedOptions());
	}
}
