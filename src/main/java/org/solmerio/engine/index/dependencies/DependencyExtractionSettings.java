package org.solmerio.engine.index.dependencies;

/** The settings of a dependency extraction. */
public class DependencyExtractionSettings {

	/** Whether dependencies to types outside the project are kept. */
	public final boolean includeThirdPartyDependencies;

	/** Whether the types passed through in call chains count as dependencies. */
	public final boolean includeIntermediaryTypesInCallChain;

	/** Whether header includes are resolved case sensitively. */
	public final boolean performCaseSensitiveHeaderResolution;

	/** Whether C/C++ dependencies are also searched in code excluded by the preprocessor. */
	public final boolean findCppDependenciesInExcludedCode;

	/** Constructor. */
	public DependencyExtractionSettings(boolean includeThirdPartyDependencies,
			boolean includeIntermediaryTypesInCallChain, boolean performCaseSensitiveHeaderResolution,
			boolean findCppDependenciesInExcludedCode) {
		this.includeThirdPartyDependencies = includeThirdPartyDependencies;
		this.includeIntermediaryTypesInCallChain = includeIntermediaryTypesInCallChain;
		this.performCaseSensitiveHeaderResolution = performCaseSensitiveHeaderResolution;
		this.findCppDependenciesInExcludedCode = findCppDependenciesInExcludedCode;
	}
}
