package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Creates the {@link ITypeLookupEnvironment}s for the files of a project. The
 * types visible from a file are those of the project modules the file belongs
 * to and of the modules they reference; a file in no module sees all types.
 */
public class TypeLookupEnvironmentFactory {

	/** The types of each file. */
	private final Map<String, ? extends TypeInfo> uniformPathToTypes;

	/** The project modules by the path of their module file. */
	private final PairList<String, ProjectModule> modules;

	/** The visible types by the set of visible modules, cached. */
	private final Map<Set<String>, Map<String, Type>> visibleTypesCache = new HashMap<>();

	/** All types by name. */
	private final Map<String, Type> allTypes = new HashMap<>();

	/** Constructor; loads the types and modules. */
	public TypeLookupEnvironmentFactory(ITypeIndex typeIndex, ProjectModuleIndex projectModuleIndex)
			throws StorageException {
		uniformPathToTypes = typeIndex.getUniformPathToTypesMap();
		modules = projectModuleIndex.getAllProjectModules();
		for (TypeInfo typeInfo : uniformPathToTypes.values()) {
			for (Type type : typeInfo.getTypes()) {
				allTypes.putIfAbsent(type.getName(), type);
			}
		}
	}

	/** Returns the lookup environment for a file. */
	public ITypeLookupEnvironment getLookupEnvironment(String uniformPath, ELanguage language) {
		Set<String> visibleModules = getVisibleModules(uniformPath);
		if (visibleModules.isEmpty()) {
			return new LookupEnvironment(allTypes);
		}
		return new LookupEnvironment(visibleTypesCache.computeIfAbsent(visibleModules, this::collectTypes));
	}

	/**
	 * Reduces the given files to those visible from the source file; if none is
	 * visible, all are kept.
	 */
	public Collection<String> reduceToVisibleFiles(String sourceFile, Collection<String> filePaths) {
		Set<String> visibleModules = getVisibleModules(sourceFile);
		if (visibleModules.isEmpty()) {
			return filePaths;
		}
		List<String> visible = filePaths.stream().filter(path -> isInAnyModule(path, visibleModules)).toList();
		if (visible.isEmpty()) {
			return filePaths;
		}
		return visible;
	}

	/** Returns the module files of the modules visible from the file (empty if in no module). */
	private Set<String> getVisibleModules(String uniformPath) {
		Set<String> visible = new HashSet<>();
		Deque<String> toVisit = new ArrayDeque<>();
		for (Pair<String, ProjectModule> module : modules) {
			if (contains(module.getFirst(), module.getSecond(), uniformPath)) {
				toVisit.add(module.getFirst());
			}
		}
		boolean direct = true;
		while (!toVisit.isEmpty()) {
			int levelSize = toVisit.size();
			for (int i = 0; i < levelSize; i++) {
				String modulePath = toVisit.poll();
				if (!visible.add(modulePath)) {
					continue;
				}
				ProjectModule module = getModule(modulePath);
				if (module != null && (direct || module.isTransitiveReferences())) {
					for (String reference : module.getModuleReferences()) {
						String referencedPath = resolveModule(modulePath, reference);
						if (referencedPath != null) {
							toVisit.add(referencedPath);
						}
					}
				}
			}
			direct = false;
		}
		return visible;
	}

	/** Returns the module stored for the module file or null. */
	private @Nullable ProjectModule getModule(String modulePath) {
		for (Pair<String, ProjectModule> module : modules) {
			if (module.getFirst().equals(modulePath)) {
				return module.getSecond();
			}
		}
		return null;
	}

	/** Resolves a module reference (a module name or a path relative to the module file) to a module file. */
	private @Nullable String resolveModule(String modulePath, String reference) {
		String resolvedPath = UniformPathUtils.resolveRelativePath(modulePath, reference);
		for (Pair<String, ProjectModule> module : modules) {
			if (module.getFirst().equals(resolvedPath) || module.getSecond().getName().equals(reference)) {
				return module.getFirst();
			}
		}
		return null;
	}

	/** Whether the file is in any of the given modules. */
	private boolean isInAnyModule(String uniformPath, Set<String> modulePaths) {
		for (Pair<String, ProjectModule> module : modules) {
			if (modulePaths.contains(module.getFirst()) && contains(module.getFirst(), module.getSecond(), uniformPath)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the module (stored for the module file) contains the file. */
	private static boolean contains(String modulePath, ProjectModule module, String uniformPath) {
		String directory = UniformPathUtils.getParentPath(modulePath);
		if (module.isIncludeAllSourcesFromContainingDirectory()
				&& (directory.isEmpty() || uniformPath.startsWith(directory + "/"))) {
			return true;
		}
		return module.getSourceFiles().stream().anyMatch(sourceFile -> sourceFile.equals(uniformPath)
				|| UniformPathUtils.resolveRelativePath(modulePath, sourceFile).equals(uniformPath));
	}

	/** Collects the types of the files of the given modules. */
	private Map<String, Type> collectTypes(Set<String> modulePaths) {
		Map<String, Type> types = new HashMap<>();
		for (Map.Entry<String, ? extends TypeInfo> entry : uniformPathToTypes.entrySet()) {
			if (isInAnyModule(entry.getKey(), modulePaths)) {
				for (Type type : entry.getValue().getTypes()) {
					types.putIfAbsent(type.getName(), type);
				}
			}
		}
		return types;
	}

	/** A lookup environment over a set of visible types. */
	private static class LookupEnvironment implements ITypeLookupEnvironment {

		/** The visible types by name. */
		private final Map<String, Type> types;

		/** The types looked up in vain. */
		private final Set<String> unresolvedTypes = new HashSet<>();

		/** Constructor. */
		private LookupEnvironment(Map<String, Type> types) {
			this.types = types;
		}

		@Override
		public boolean isKnownType(String typeName) {
			return types.containsKey(typeName);
		}

		@Override
		public boolean hasTypeWithPrefix(String prefix) {
			return types.keySet().stream().anyMatch(name -> name.startsWith(prefix));
		}

		@Override
		public Optional<String> getTypeWithSuffixOverlap(String typeName) {
			String suffix = typeName;
			while (true) {
				List<String> matches = getAllTypesWithSuffix(suffix);
				if (!matches.isEmpty()) {
					return Optional.of(matches.stream().sorted().findFirst().get());
				}
				int separator = suffix.indexOf('.');
				if (separator < 0) {
					return Optional.empty();
				}
				suffix = suffix.substring(separator + 1);
			}
		}

		@Override
		public List<String> getAllTypesWithSuffix(String suffix) {
			return types.keySet().stream().filter(name -> name.equals(suffix) || name.endsWith("." + suffix))
					.sorted().toList();
		}

		@Override
		public @Nullable Type lookupType(String typeName) {
			return types.get(typeName);
		}

		@Override
		public void registerUnresolvedType(String typeName) {
			unresolvedTypes.add(typeName);
		}

		@Override
		public Set<String> getUnresolvedTypes() {
			return unresolvedTypes;
		}

		@Override
		public void clearUnresolvedTypes() {
			unresolvedTypes.clear();
		}
	}
}
