package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.List;

import org.solmerio.engine.index.dependencies.cpp.CppDependencyExtractor;
import org.solmerio.engine.index.dependencies.cs.CsProjectModuleAnalyzer;
import org.solmerio.engine.index.dependencies.simulink.SimulinkDependencyExtractor;
import org.solmerio.engine.index.dependencies.simulink.SimulinkTypeExtractor;
import org.solmerio.engine.index.dependencies.swift.ObjectiveCTypeExtractor;
import org.solmerio.engine.index.dependencies.swift.SwiftTypeExtractor;

/** Creates the language specific parts of the dependency analysis. */
public class DependencyAnalysisFactory {

	/** The analyzers of project module files. */
	private static final List<IProjectModuleAnalyzer> PROJECT_MODULE_ANALYZERS = List
			.of(new CsProjectModuleAnalyzer());

	/** Keeps all files a dependency resolves to. */
	private static final IFileDependencyFilteringStrategy ALL_FILES_STRATEGY = (sourceFile, filePaths,
			typeLookupEnvironmentFactory) -> filePaths;

	/** Creates the dependency extractor for the language. */
	public static IDependencyExtractor createDependencyExtractor(ELanguage language) {
		if (CppDependencyExtractor.ACCEPTED_LANGUAGES.contains(language)) {
			return new CppDependencyExtractor();
		}
		if (language == ELanguage.SIMULINK) {
			return new SimulinkDependencyExtractor();
		}
		return new TokenBasedDependencyExtractor();
	}

	/**
	 * Creates the extractor of the types a file of the language declares: Swift, Objective-C and Simulink have their
	 * own, all other languages take one type per file, named by its path.
	 */
	public static ITypeExtractor createTypeExtractor(ELanguage language) {
		switch (language) {
		case SWIFT:
			return new SwiftTypeExtractor();
		case OBJECTIVE_C:
			return new ObjectiveCTypeExtractor();
		case SIMULINK:
			return new SimulinkTypeExtractor();
		default:
			return new FakeTypeExtractor();
		}
	}

	/**
	 * Creates the strategy that picks the files of a type dependency: C and C++
	 * take the nearest file (a header name may exist several times), C# the
	 * files visible in the project modules, other languages all files.
	 */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(ELanguage language) {
		if (LanguageGroups.C_AND_CPP.contains(language)) {
			return new NearestNeighborFileDependencyFilteringStrategy();
		}
		if (language == ELanguage.CS) {
			return new ProjectModuleAwareFileDependencyFilteringStrategy();
		}
		return ALL_FILES_STRATEGY;
	}

	/** Creates the strategy that records variable writes; no language records any yet. */
	public static IVariableWriteDependencyStrategy createVariableWriteDependencyStrategy(ELanguage language) {
		return IVariableWriteDependencyStrategy.NOP;
	}

	/** Returns the analyzers of project module files. */
	public static List<IProjectModuleAnalyzer> getProjectModuleAnalyzers() {
		return PROJECT_MODULE_ANALYZERS;
	}

	/** Whether the file describes a project module. */
	public static boolean isProjectModule(String uniformPath) {
		List<String> path = List.of(uniformPath);
		return PROJECT_MODULE_ANALYZERS.stream().anyMatch(analyzer -> !analyzer.filterKeys(path).isEmpty());
	}
}
