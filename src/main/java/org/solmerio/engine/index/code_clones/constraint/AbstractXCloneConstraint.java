package org.solmerio.engine.index.code_clones.constraint;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An abstract superclass for SX-clone constraints. Provides access to clone-modules.
 */
abstract class AbstractXCloneConstraint implements ICloneClassConstraint {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();
	private final XCloneFilePathToModuleNameResolver resolver;

	protected AbstractXCloneConstraint(XCloneFilePathToModuleNameResolver resolver) {
		CCSMAssert.isNotNull(resolver, "Parameter 'resolver' must not be null");
		this.resolver = resolver;
	}

	/**
	 * Given a clone class, this method returns all the cross-clone-modules the clone class' clones are located in.
	 * Clones that are not matched by any module are reported with the name of the default module.
	 */
	protected final Set<String> determineAffectedModules(CloneClass cloneClass) {
		CCSMAssert.isNotNull(cloneClass, "Parameter 'cloneClass' must not be null");

		// Collecting into a set merges clones in the same module, so three clones in one module
		// give one entry and the set size is the number of distinct modules.
		Set<String> affectedModules = cloneClass.getClones().stream()
				.map(clone -> resolver.resolveModuleName(clone.getUniformPath())).collect(Collectors.toSet());
		// Skips joining the module names when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Found modules '%s' for cloneClass '%s'",
					String.join(", ", affectedModules), cloneClass));
		}
		return affectedModules;
	}

}
