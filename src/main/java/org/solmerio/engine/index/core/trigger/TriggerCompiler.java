package org.solmerio.engine.index.core.trigger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.step.AnalysisStepBranchingLayerAccess;
import org.solmerio.engine.index.core.step.AnalysisStepDeltaSource;
import org.solmerio.engine.index.core.step.AnalysisStepGlobalIndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepIndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepInitializer;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.util.PropertyUtils;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Compiles a trigger based on its text description.
 */
public class TriggerCompiler {

	/**
	 * Indicates the beginning of special blocks. Each block starts with a specifier line that begins with #!.
	 */
	public static final String BLOCK_IDENTIFIER_PREFIX = "#!";

	/** Project-layer schema description. */
	private final IndexSchema projectSchema;

	/** Global layer schema description. */
	private final IndexSchema globalSchema;

	/** Constructor. */
	public TriggerCompiler(IndexSchema projectSchema, IndexSchema globalSchema) {
		this.projectSchema = projectSchema;
		this.globalSchema = globalSchema;
	}

	/** Compile the given trigger descriptions. */
	public List<AnalysisTrigger> compile(PairList<String, String> triggerDescriptions)
			throws TriggerCompilationException {
		List<AnalysisTrigger> compiledTriggers = new ArrayList<>();
		for (int i = 0; i < triggerDescriptions.size(); i++) {
			compiledTriggers.add(compile(triggerDescriptions.getFirst(i), triggerDescriptions.getSecond(i)));
		}

		// Runs only after every description has compiled, because the execution order depends on
		// all triggers together.
		new TriggerTopSorter(compiledTriggers, projectSchema).calculateExecutionOrder();

		return compiledTriggers;
	}

	/**
	 * Compiles the trigger with the given name (typically file name) and the textual description from the file. Note
	 * that the compiler will try to resolve the step class from the given trigger description. For example, a trigger
	 * with the description "#!org.solmerio.MyFirst1Step" will delegate all execution to the org.solmerio.MyFirst1Step
	 * class.
	 */
	public AnalysisTrigger compile(String triggerName, String triggerDescription) throws TriggerCompilationException {
		List<String> lines = StringUtils.splitLinesAsList(triggerDescription);

		// The first line must carry the step class. An empty first line is rejected by
		// parseTriggerClassExpression.
		Class<?> stepClass = createStepClassFromIdentifierLine(triggerName, lines.get(0));

		Map<String, String> triggerParameters = new HashMap<>();
		Map<String, String> indexRenameMap = new HashMap<>();
		Set<String> hiddenIndexes = new HashSet<>();
		// Only the lines after the identifier are scanned. The same lines are parsed again as
		// properties in fillStoresAndDeltas.
		parseTriggerParameters(triggerName, lines.subList(1, lines.size()), triggerParameters, indexRenameMap,
				hiddenIndexes);

		// The loaded class may be of any type, so it is checked before it is narrowed with
		// asSubclass.
		if (!AnalysisStepBase.class.isAssignableFrom(stepClass)) {
			throw new TriggerCompilationException(
					"Expected step class " + stepClass + " to extend " + AnalysisStepBase.class);
		}
		Class<? extends AnalysisStepBase> analysisStepClass = stepClass.asSubclass(AnalysisStepBase.class);

		AnalysisStepInitializer blockInitializer = new AnalysisStepInitializer(analysisStepClass);
		AnalysisTrigger trigger = new AnalysisTrigger(triggerName, triggerDescription, blockInitializer,
				analysisStepClass, triggerParameters, indexRenameMap, hiddenIndexes);
		// The trigger must already hold the rename map, since store names are renamed while
		// accesses are filled.
		fillStoresAndDeltas(trigger, lines);
		// Runs last because the checks read the stores and deltas filled in just before.
		checkParameterConsistency(trigger);

		return trigger;
	}

	/** Fills the trigger with the store and delta names. */
	private void fillStoresAndDeltas(AnalysisTrigger compiledTrigger, List<String> lines)
			throws TriggerCompilationException {
		AnalysisStepInitializer analysisStepInitializer = compiledTrigger.getAnalysisStepInitializer();
		for (AnalysisStepIndexAccess indexAccess : analysisStepInitializer.getIndexAccesses()) {
			fillFromIndexAccess(compiledTrigger, indexAccess);
		}
		for (AnalysisStepGlobalIndexAccess globalIndexAccess : analysisStepInitializer.getGlobalIndexAccesses()) {
			fillFromGlobalIndexAccess(compiledTrigger, globalIndexAccess);
		}
		for (AnalysisStepBranchingLayerAccess branchingLayerAccess : analysisStepInitializer
				.getBranchingLayerAccesses()) {
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.BRANCHING_LAYER_ATTRIBUTE_NAME,
					branchingLayerAccess.getIndexName(), false);
		}
		for (AnalysisStepDeltaSource source : analysisStepInitializer.getDeltaSources()) {
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.DELTA_ATTRIBUTE_NAME, source.getIndexName(),
					isVirtualIndex(source.getIndexClass()));
		}

		ListMap<String, String> properties = parseProperties(lines);
		for (AnalysisStepParameter parameter : analysisStepInitializer.getAnalysisStepParameters()) {
			List<String> values = properties.getCollection(parameter.getName());
			// A missing or empty value fails only for required parameters. Optional ones keep
			// whatever default they had.
			if (CollectionUtils.isNullOrEmpty(values)) {
				if (!parameter.isOptional()) {
					throw new TriggerCompilationException(
							"Expected parameter for " + parameter + " in " + compiledTrigger.getName());
				}
			} else {
				parameter.parseValues(values);
			}
		}
	}

	/** Parses the trigger properties and wraps exception using core-specific exception. */
	private ListMap<String, String> parseProperties(List<String> lines) throws TriggerCompilationException {
		try {
			return PropertyUtils.parseProperties(lines);
		} catch (IOException e) {
			throw new TriggerCompilationException(e);
		}
	}

	/** Unpack a single index access in the given compiled trigger. */
	private void fillFromIndexAccess(AnalysisTrigger compiledTrigger, AnalysisStepIndexAccess indexAccess)
			throws TriggerCompilationException {
		// Renames apply only to project index accesses. Global, branching-layer and delta names
		// are used as written.
		String storeName = compiledTrigger.renameStoreName(indexAccess.getIndexName());
		Class<? extends IStorageIndex> actualIndexType = checkStoreExistenceAndType(storeName,
				indexAccess.getIndexClass(), compiledTrigger.getName(), projectSchema);
		// The virtual flag comes from the schema's class, which may be a subclass of the requested
		// type, not from the requested class.
		boolean virtual = isVirtualIndex(actualIndexType);
		EStorageAccessAttribute attribute;
		switch (indexAccess.getAccessMode()) {
		case READ_ONLY:
			attribute = EStorageAccessAttribute.READ_ONLY_INDEX_ATTRIBUTE_NAME;
			break;
		case READ_WRITE:
			// Writing without delta creation only takes a read-only lock.
			attribute = indexAccess.isSkipDeltaCreation() ? EStorageAccessAttribute.READ_ONLY_INDEX_ATTRIBUTE_NAME
					: EStorageAccessAttribute.READ_WRITE_INDEX_ATTRIBUTE_NAME;
			break;
		case PREVIOUS_REVISION_READ_ONLY:
			ensureHistorized(compiledTrigger, storeName);
			attribute = EStorageAccessAttribute.READ_ONLY_PREVIOUS_INDEX_ATTRIBUTE_NAME;
			break;
		case ALL_PARENT_REVISIONS_READ_ONLY:
			ensureHistorized(compiledTrigger, storeName);
			attribute = EStorageAccessAttribute.READ_ONLY_ALL_PARENT_INDEXES_ATTRIBUTE_NAME;
			break;
		default:
			// Reached only if the access-mode enum has gained a constant this switch does not
			// handle.
			throw new IncompatibleClassChangeError();
		}
		compiledTrigger.addStorageAccess(attribute, storeName, virtual);
	}

	/**
	 * Ensure that the given store is historized, else throw an exception. Required, because otherwise retrieving of the
	 * store for a previous revision will fail.
	 */
	private void ensureHistorized(AnalysisTrigger compiledTrigger, String storeName)
			throws TriggerCompilationException {
		// getEntry cannot return null here, because checkStoreExistenceAndType has already
		// confirmed the entry exists.
		if (!projectSchema.getEntry(storeName).isHistorized()) {
			throw new TriggerCompilationException(
					"Store " + storeName + " is accessed by trigger " + compiledTrigger.getName()
							+ " in the previous revision but is not historized!");
		}
	}

	/** Unpack a single global index access in the given compiled trigger. */
	private void fillFromGlobalIndexAccess(AnalysisTrigger compiledTrigger,
			AnalysisStepGlobalIndexAccess globalIndexAccess) throws TriggerCompilationException {
		String storeName = globalIndexAccess.getIndexName();
		checkStoreExistenceAndType(storeName, globalIndexAccess.getIndexClass(), compiledTrigger.getName(),
				globalSchema);
		// Global stores are always registered as non-virtual.
		boolean virtual = false;
		switch (globalIndexAccess.getAccessMode()) {
		case READ_ONLY:
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_ONLY_GLOBAL_STORE_ATTRIBUTE_NAME, storeName,
					virtual);
			break;
		case READ_WRITE:
			compiledTrigger.addStorageAccess(EStorageAccessAttribute.READ_WRITE_GLOBAL_STORE_ATTRIBUTE_NAME, storeName,
					virtual);
			break;
		// Global stores have no revisions, so the previous-revision modes are rejected with a
		// compilation error.
		case PREVIOUS_REVISION_READ_ONLY:
		case ALL_PARENT_REVISIONS_READ_ONLY:
			throw new TriggerCompilationException(
					"Unsupported mode " + globalIndexAccess.getAccessMode() + " for global index access of " + storeName);
		default:
			throw new AssertionError("Unknown mode: " + globalIndexAccess.getAccessMode());
		}
	}

	/**
	 * Check basic parameter consistency for the respective trigger. Throws exception in case of problems
	 */
	private static void checkParameterConsistency(AnalysisTrigger compiledTrigger) throws TriggerCompilationException {
		// Rules enforced: periodic triggers take no deltas, run-to-exhaustion requires periodic,
		// and more than one delta requires merged input deltas.
		if (compiledTrigger.isPeriodic()) {
			assertCondition(compiledTrigger, compiledTrigger.getExpectedDeltaStoreNames().isEmpty(),
					"A periodic trigger may not depend on deltas!");
		}
		if (compiledTrigger.isRunToExhaustion()) {
			assertCondition(compiledTrigger, compiledTrigger.isPeriodic(), ESchedulingParameter.RUN_TO_EXHAUSTION
					.getParameterName() + " may only be set for periodic triggers!");
		}
		if (compiledTrigger.getExpectedDeltaStoreNames().size() > 1) {
			assertCondition(compiledTrigger, compiledTrigger.isMergeInputDeltas(), EAnalysisStepParameter.MERGE_INPUT_DELTAS
					+ " scheduling hint must be used for all triggers consuming multiple store deltas!");
		}
		checkOverlappingStoreAccess(compiledTrigger);
	}

	/** Check that no store is accessed with different access modes. */
	private static void checkOverlappingStoreAccess(AnalysisTrigger compiledTrigger) throws TriggerCompilationException {
		// Sums the group sizes and compares the sum with the size of their union. For example,
		// read-only {A} plus write {A, B} gives 3 against a union of 2, so the check fails.
		int expectedSize = 0;
		expectedSize += compiledTrigger.getReadOnlyStores().size();
		Set<String> allStores = new HashSet<>(compiledTrigger.getReadOnlyStores());
		expectedSize += compiledTrigger.getReadBranchingLayerStores().size();
		allStores.addAll(compiledTrigger.getReadBranchingLayerStores());
		expectedSize += compiledTrigger.getWriteStores().size();
		allStores.addAll(compiledTrigger.getWriteStores());
		assertCondition(compiledTrigger, allStores.size() == expectedSize,
				"Some stores are accessed using different read/write access!");
	}

	/**
	 * Check consistency condition and throw a {@link TriggerCompilationException} if it is violated.
	 */
	private static void assertCondition(AnalysisTrigger compiledTrigger, boolean condition, String message)
			throws TriggerCompilationException {
		if (!condition) {
			throw new TriggerCompilationException(
					"Trigger " + compiledTrigger.getName() + " violates consistency condition: " + message);
		}
	}

	/** Resolves the given trigger class and wraps any exception into a {@link TriggerCompilationException}. */
	private static Class<?> createStepClassFromIdentifierLine(String triggerName, String processorIdentifierLine)
			throws TriggerCompilationException {
		String stepIdentifier;
		try {
			stepIdentifier = parseTriggerClassExpression(processorIdentifierLine);
		} catch (IOException e) {
			throw new TriggerCompilationException("Invalid trigger description format for trigger " + triggerName + ": "
					+ e.getMessage(), e);
		}
		try {
			// Uses the context class loader, while checkStoreExistenceAndType uses Class.forName
			// with the caller's loader.
			return Thread.currentThread().getContextClassLoader().loadClass(stepIdentifier);
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException("Did not find step class " + stepIdentifier + " for trigger "
					+ triggerName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the given lines for parameters according to the syntax specified in the documentation of
	 * {@link TriggerConstants}.
	 */
	private static void parseTriggerParameters(String triggerName, List<String> lines,
			Map<String, String> triggerParameters, Map<String, String> indexRenameMap, Set<String> hiddenIndexes)
			throws TriggerCompilationException {
		for (String line : lines) {
			// A prefixed line without "=" falls through to the "#!" branch and is rejected. Lines
			// without "#!" are ignored here.
			if (line.startsWith(TriggerConstants.SCHEDULING_PARAMETER_PREFIX) && line.contains("=")) {
				// Limit 2 keeps any later "=" in the value. For example, "#!scheduling: A = b=c"
				// gives key "A" and value "b=c". A repeated key overwrites the earlier entry.
				String[] parts = StringUtils.stripPrefix(line, TriggerConstants.SCHEDULING_PARAMETER_PREFIX)
						.split("=", 2);
				triggerParameters.put(parts[0].trim(), parts[1].trim());
			} else if (line.startsWith(TriggerConstants.INDEX_RENAME_PREFIX) && line.contains("=")) {
				String[] parts = StringUtils.stripPrefix(line, TriggerConstants.INDEX_RENAME_PREFIX).split("=", 2);
				indexRenameMap.put(parts[0].trim(), parts[1].trim());
			} else if (line.startsWith(TriggerConstants.INDEX_HIDE_PREFIX)) {
				// The hidden name is taken as is, without trimming.
				hiddenIndexes.add(StringUtils.stripPrefix(line, TriggerConstants.INDEX_HIDE_PREFIX));
			} else if (line.startsWith(BLOCK_IDENTIFIER_PREFIX)) {
				throw new TriggerCompilationException("Found line starting with " + BLOCK_IDENTIFIER_PREFIX
						+ " in trigger " + triggerName + ". Probably should start with "
						+ TriggerConstants.SCHEDULING_PARAMETER_PREFIX);
			}
		}
	}

	/**
	 * Ensure that the store is known in the given schema with the given class or a sub-class of it. Returns the
	 * schema's class.
	 */
	private static Class<? extends IStorageIndex> checkStoreExistenceAndType(String storeName,
			Class<? extends IStorageIndex> indexType, String triggerName, IndexSchema schema)
			throws TriggerCompilationException {
		SchemaEntry schemaEntry = schema.getEntry(storeName);
		if (schemaEntry == null) {
			throw new TriggerCompilationException(
					"Store " + storeName + " required by trigger " + triggerName + " not found in project");
		}
		Class<?> schemaIndexClass;
		try {
			schemaIndexClass = Class.forName(schemaEntry.getIndexClass());
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException(
					"Trigger " + triggerName + " required index " + storeName + ". But the schema index class "
							+ schemaEntry.getIndexClass() + " could not be loaded",
					e);
		}
		// The schema class may be the requested type or any subtype of it.
		if (!indexType.isAssignableFrom(schemaIndexClass)) {
			throw new TriggerCompilationException("Trigger " + triggerName + " required index " + storeName
					+ " to be of type " + indexType + ", but project provides type " + schemaIndexClass);
		}
		return schemaIndexClass.asSubclass(IStorageIndex.class);
	}

	/**
	 * Parses the trigger class name expression from a file.
	 * 
	 * The block has to be marked in its first line with the current block specifier, i.e.
	 * <code>#!qualified.class.name.Of.Processor</code>. The method returns the text following the specifier.
	 * 
	 * @throws IOException
	 *             if the block is not correctly formatted.
	 */
	public static String parseTriggerClassExpression(String line) throws IOException {
		if (StringUtils.isEmpty(line)) {
			throw new IOException("Empty file.");
		}

		// Leading whitespace is allowed, so "  #!a.B " yields "a.B".
		if (!line.trim().startsWith("#!")) {
			throw new IOException("Block identifier not found.");
		}

		// Splits at the first "#!", which is the block prefix itself because only whitespace can
		// come before it.
		return line.split("#!", 2)[1].trim();
	}

	/** Checks if the index class has the option 'virtual'. */
	private static boolean isVirtualIndex(Class<? extends IStorageIndex> indexClass) {
		Index indexAnnotation = IStorageIndex.getIndexAnnotation(indexClass);
		return Arrays.asList(indexAnnotation.options()).contains(EStorageOption.VIRTUAL);
	}

}
