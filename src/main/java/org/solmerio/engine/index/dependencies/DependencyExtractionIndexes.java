/*
 * Bundles the indexes a dependency extraction reads into one object that is handed to
 * IDependencyExtractor.extractDependencies, where DependencyExtractorBase stores it in a field for
 * its subclasses. Every field is public and final and is set once in the constructor, so
 * extractors read the indexes directly. Only fileIncludeLookup is annotated as nullable, so code
 * that uses it must handle null, for example for languages without file includes.
 */
package org.solmerio.engine.index.dependencies;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.PreprocessorExpansionsIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;

/** The indexes a dependency extraction may read. */
public class DependencyExtractionIndexes {

	/** The content. */
	public final TokenElementIndex contentIndex;

	/** Binary content (e.g. models). */
	public final BinaryElementIndex binaryElementIndex;

	/** Simulink model infos. */
	public final SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Simulink data dictionaries. */
	public final SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Variable writes. */
	public final VariableWriteDependencyIndex variableWriteIndex;

	/** Third-party ABAP object paths. */
	public final AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/** TypeScript path mappings. */
	public final TsConfigPathsIndex tsconfigPathsIndex;

	/** Lookup of included files (only for languages with file includes). */
	public final @Nullable FileIncludeLookup fileIncludeLookup;

	/** Compile commands. */
	public final CompileCommandIndex compileCommandIndex;

	/** Preprocessor expansions. */
	public final PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	/** Constructor. */
	public DependencyExtractionIndexes(TokenElementIndex contentIndex, BinaryElementIndex binaryElementIndex,
			SimulinkModelInfoIndex simulinkModelInfoIndex, SimulinkDataDictionaryIndex simulinkDataDictionaryIndex,
			VariableWriteDependencyIndex variableWriteIndex, AbapThirdPartyPathsIndex abapThirdPartyPathsIndex,
			TsConfigPathsIndex tsconfigPathsIndex, @Nullable FileIncludeLookup fileIncludeLookup,
			CompileCommandIndex compileCommandIndex, PreprocessorExpansionsIndex preprocessorExpansionsIndex) {
		// Each argument is stored as given, with no null check, so the holder refers to the same
		// index objects as its creator.
		this.contentIndex = contentIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.simulinkModelInfoIndex = simulinkModelInfoIndex;
		this.simulinkDataDictionaryIndex = simulinkDataDictionaryIndex;
		this.variableWriteIndex = variableWriteIndex;
		this.abapThirdPartyPathsIndex = abapThirdPartyPathsIndex;
		this.tsconfigPathsIndex = tsconfigPathsIndex;
		// The only argument that may be null; it is stored unchanged and not replaced by a
		// default.
		this.fileIncludeLookup = fileIncludeLookup;
		this.compileCommandIndex = compileCommandIndex;
		this.preprocessorExpansionsIndex = preprocessorExpansionsIndex;
	}
}
