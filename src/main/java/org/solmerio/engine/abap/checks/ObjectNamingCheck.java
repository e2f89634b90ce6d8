package org.solmerio.engine.abap.checks;

import eu.galriro.check.framework.core.Check;

/**
 * Check for the naming of ABAP objects. Its package holds the ABAP checks that the bundle context registers.
 */
@Check(id = "abap-object-naming", name = "ABAP Object Naming")
public class ObjectNamingCheck {
	// registered through the check registry
}
