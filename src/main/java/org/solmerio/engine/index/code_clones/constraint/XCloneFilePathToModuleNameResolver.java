package org.solmerio.engine.index.code_clones.constraint;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A resolver that matches file paths of clones into Module Names (if possible).
 */
public class XCloneFilePathToModuleNameResolver {

	/**
	 * Map of module name to {@link XCloneModule}s
	 */
	private final Map<String, XCloneModule> modulesMap = new LinkedHashMap<>();

	/**
	 * Creates a {@link XCloneFilePathToModuleNameResolver}. Guarantees that the {@link XCloneModule#DEFAULT_MODULE} is included in
	 * the map of modules, even if does not exist in the input list.
	 */
	public XCloneFilePathToModuleNameResolver(List<XCloneModule> modules) {
		// A later module with an already seen name replaces the earlier value but keeps the
		// earlier position in the map.
		modules.forEach(m -> modulesMap.put(m.getName(), m));
		// Put last, so the default module is tried only after all given modules. If the input
		// already holds that name, its position stays and only the value is replaced.
		modulesMap.put("DEFAULT_MODULE", XCloneModule.DEFAULT_MODULE);
	}

	/**
	 * Returns the name of the first {@link XCloneModule} that matches the given path. Excludes take precedence over
	 * includes. An X-clone module is matched if the path matches at least one of the includes of the module, and none
	 * of the excludes. If the path is matched by no module, the name of the {@link XCloneModule#DEFAULT_MODULE} is
	 * returned.
	 */
	public String resolveModuleName(String path) {
		assert path != null && path.length() > 0 : "Parameter 'path' must not be null or empty";

		// Iteration follows insertion order, so when several modules match, the earliest one in
		// the input list wins.
		for (Map.Entry<String, XCloneModule> next : modulesMap.entrySet()) {
			XCloneModule nextModule = next.getValue();
			// A module whose excludes match the path is skipped even if its includes also match.
			if (!nextModule.getExcludes().matchesAny(path) && nextModule.getIncludes().matchesAny(path)) {
				return next.getKey();
			}
		}

		// Reached only when no entry matches, including the default module entry.
		return "DEFAULT_MODULE";
	}

	/**
	 * Returns an unmodifiable view of the modules names, which are also map to the SX-clone modules that this resolver contains.
	 *
	 * @see Collections#unmodifiableList(List)
	 */
	public List<String> getModulesNames() {
		return Collections.unmodifiableList(modulesMap.values().stream().map(XCloneModule::getName).collect(Collectors.toList()));
	}

	/**
	 * Looks up the SX-clone module, which is mapped to the given name.
	 */
	public XCloneModule getModule(String moduleName) {
		CCSMAssert.isNotEmpty(moduleName, "Parameter 'moduleName' must not be empty");
		// Returns null for a name that no module was registered under.
		return modulesMap.get(moduleName);
	}
}
