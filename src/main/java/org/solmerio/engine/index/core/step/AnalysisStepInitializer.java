package org.solmerio.engine.index.core.step;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.IPreAnnouncingAnalysisStep;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * This initializer scans an {@link AnalysisStepBase implementation} using the
 * reflection API and sets up internal representation of the fields and
 * parameters.
 */
public class AnalysisStepInitializer {

	/** Analysis step class which is initialized. */
	private final Class<? extends AnalysisStepBase> analysisStepClass;

	/** Set of all index accesses of this trigger. */
	private final List<AnalysisStepIndexAccess> indexAccesses = new ArrayList<>();

	/** Set of all global index accesses of this trigger. */
	private final List<AnalysisStepGlobalIndexAccess> globalIndexAccesses = new ArrayList<>();

	/** Set of all branching layer accesses for this trigger. */
	private final List<AnalysisStepBranchingLayerAccess> branchingLayerAccesses = new ArrayList<>();

	/**
	 * Set of all deltas for the index currently on analysis. Deltas are used to
	 * find if a certain artifact inside the index was affected in the new
	 * commit.
	 */
	private final List<AnalysisStepDeltaSource> deltaSources = new ArrayList<>();

	/**
	 * List of all parameters that may be set for this trigger in the
	 * configuration file.
	 */
	private final List<AnalysisStepParameter> analysisStepParameters = new ArrayList<>();

	/** Constructor, building the field/parameter representations. */
	public AnalysisStepInitializer(
			Class<? extends AnalysisStepBase> analysisStepClass) throws TriggerCompilationException {

		this.analysisStepClass = analysisStepClass;

		// Scanning starts at the step class with no holder fields and an empty parameter name
		// prefix.
		initializeFromFields(analysisStepClass, Collections.emptyList(), "");

		// Validation runs only after the whole recursive scan, so duplicates across nested
		// parameter objects are found too. Global and project accesses are validated separately,
		// so one name may appear once in each list.
		validateIndexAccesses(globalIndexAccesses);
		validateIndexAccesses(indexAccesses);
		validateDeltaSources();
		validateBlockParameters();
	}

	/**
	 * Initializes {@link #indexAccesses}, {@link #globalIndexAccesses},
	 * {@link #branchingLayerAccesses}, {@link #deltaSources}, and
	 * {@link #analysisStepParameters} using the annotated fields from the given
	 * {@code fieldHolder} class.
	 * 
	 * @param fieldHolder
	 *            The class that holds the field definitions.
	 * @param fieldStack
	 *            A (potentially empty) list of fields that will be navigated
	 *            through when locating the final field, from outer-most to
	 *            inner-most.
	 * @param namePrefix
	 *            The prefix of all {@link StepParameter} declarations in this
	 *            set of fields.
	 */
	private void initializeFromFields(Class<?> fieldHolder, List<Field> fieldStack, String namePrefix)
			throws TriggerCompilationException {
		// A field may carry several of these annotations. Each matching annotation adds its own
		// entry, and none excludes the others.
		for (Field field : ReflectionUtils.getAllFields(fieldHolder)) {
			IndexAccess indexAccess = field.getAnnotation(IndexAccess.class);
			if (indexAccess != null) {
				indexAccesses.add(new AnalysisStepIndexAccess(field, fieldStack, indexAccess));
			}
			GlobalIndexAccess globalIndexAccess = field.getAnnotation(GlobalIndexAccess.class);
			if (globalIndexAccess != null) {
				globalIndexAccesses.add(new AnalysisStepGlobalIndexAccess(field, fieldStack, globalIndexAccess));
			}
			BranchingLayerAccess branchingLayerAccess = field.getAnnotation(BranchingLayerAccess.class);
			if (branchingLayerAccess != null) {
				branchingLayerAccesses
						.add(new AnalysisStepBranchingLayerAccess(field, fieldStack, branchingLayerAccess));
			}
			DeltaSource deltaSource = field.getAnnotation(DeltaSource.class);
			if (deltaSource != null) {
				deltaSources.add(new AnalysisStepDeltaSource(field, fieldStack, deltaSource));
			}
			StepParameter blockParameter = field.getAnnotation(StepParameter.class);
			if (blockParameter != null) {
				analysisStepParameters
						.add(new AnalysisStepParameter(field, fieldStack, namePrefix, blockParameter));
			}
			StepParameterObject parameterObject = field.getAnnotation(StepParameterObject.class);
			if (parameterObject != null) {
				// Each nested object gets a fresh copy of the stack, so sibling fields do not
				// share one list. Prefixes concatenate: prefix "x" plus nested prefix "y" passes
				// "xy" down.
				List<Field> newFieldStack = new ArrayList<>(fieldStack);
				newFieldStack.add(field);
				initializeFromFields(field.getType(), newFieldStack,
						namePrefix + parameterObject.namePrefix());
			}
		}
	}

	/**
	 * Validates index accesses.
	 * 
	 * @throws TriggerCompilationException
	 *             If the index access is invalid.
	 */
	private void validateIndexAccesses(List<? extends AnalysisStepIndexAccessBase> indexAccesses)
			throws TriggerCompilationException {

		TwoDimHashMap<String, EIndexAccessMode, AnalysisStepIndexAccessBase> seenAccesses = new TwoDimHashMap<>();
		for (AnalysisStepIndexAccessBase access : indexAccesses) {
			// The key is name plus mode. The same index in the same mode twice is an error, while
			// different modes on one name are allowed, apart from the read/write pair checked
			// below.
			if (seenAccesses.containsKey(access.getIndexName(), access.getAccessMode())) {
				AnalysisStepIndexAccessBase otherAccess = seenAccesses.getValue(access.getIndexName(),
						access.getAccessMode());
				throw new TriggerCompilationException("Had duplicate index access for index "
						+ access.getIndexName() + " in class " + analysisStepClass + ": "
						+ otherAccess + " and " + access + " (" + otherAccess.getIndexClass().getName() + ")");
			}
			seenAccesses.putValue(access.getIndexName(), access.getAccessMode(), access);
		}

		// Holding READ_ONLY and READ_WRITE on the same index at once is rejected. Other mode
		// combinations on one name pass.
		for (String indexName : seenAccesses.getFirstKeys()) {
			AnalysisStepIndexAccessBase readAccess = seenAccesses.getValue(indexName,
					EIndexAccessMode.READ_ONLY);
			AnalysisStepIndexAccessBase writeAccess = seenAccesses.getValue(indexName,
					EIndexAccessMode.READ_WRITE);

			if (readAccess != null && writeAccess != null) {
				throw new TriggerCompilationException("Had read and write index access at the same time for index "
						+ readAccess.getIndexName() + " in class " + analysisStepClass + ": "
						+ readAccess + " and " + writeAccess);
			}
		}
	}

	/**
	 * Validates delta sources.
	 * 
	 * @throws TriggerCompilationException
	 *             If the delta source is invalid.
	 */
	private void validateDeltaSources() throws TriggerCompilationException {
		Map<String, AnalysisStepDeltaSource> seenSources = new HashMap<>();
		// Delta sources are keyed by index name only, so two delta fields for one index name fail
		// whatever their index classes are.
		for (AnalysisStepDeltaSource source : deltaSources) {
			if (seenSources.containsKey(source.getIndexName())) {
				throw new TriggerCompilationException("Had duplicate delta source for index "
						+ source.getIndexName() + " in class " + analysisStepClass + ": "
						+ seenSources.get(source.getIndexName()) + " and " + source);
			}
			seenSources.put(source.getIndexName(), source);
		}
	}

	/**
	 * Validates block parameters.
	 * 
	 * @throws TriggerCompilationException
	 *             If the block parameter is invalid.
	 */
	private void validateBlockParameters() throws TriggerCompilationException {
		Map<String, AnalysisStepParameter> seenParameters = new HashMap<>();
		for (AnalysisStepParameter parameter : analysisStepParameters) {
			// Names are compared after prefixing, so equal names inside parameter objects with
			// different prefixes do not clash.
			if (seenParameters.containsKey(parameter.getName())) {
				throw new TriggerCompilationException("Had duplicate block parameter with name "
						+ parameter.getName() + " in class " + analysisStepClass + ": "
						+ seenParameters.get(parameter.getName()) + " and " + parameter);
			}
			seenParameters.put(parameter.getName(), parameter);
		}
	}

	/** Returns the list of all {@link IndexAccess}. */
	public List<AnalysisStepIndexAccess> getIndexAccesses() {
		// Returns the internal list itself, so changes made by callers affect this initializer.
		return indexAccesses;
	}

	/** Gets the {@link #globalIndexAccesses} */
	public List<AnalysisStepGlobalIndexAccess> getGlobalIndexAccesses() {
		return globalIndexAccesses;
	}

	/** Gets the {@link #branchingLayerAccesses} */
	public List<AnalysisStepBranchingLayerAccess> getBranchingLayerAccesses() {
		return branchingLayerAccesses;
	}

	/** Gets the {@link #deltaSources} */
	public List<AnalysisStepDeltaSource> getDeltaSources() {
		return deltaSources;
	}

	/** Returns the list of all {@link StepParameter}. */
	public List<AnalysisStepParameter> getAnalysisStepParameters() {
		return analysisStepParameters;
	}

	/** Returns the fully qualified name of the analysis step implementation. */
	public String getFullAnalysisStepClassName() {
		return analysisStepClass.getName();
	}

	/** Returns the scheduling hints for this analysis step, if available. */
	public Optional<AnalysisStep> getSchedulingHints() {
		// Empty when the step class has no AnalysisStep annotation.
		return Optional.ofNullable(analysisStepClass.getAnnotation(AnalysisStep.class));
	}

	/** Returns true if the represented analysis step is a pre-announcing analysis step. */
	public boolean isPreAnnouncingAnalysisStep() {
		// Also true for classes that implement the interface through a superclass or a
		// subinterface.
		return IPreAnnouncingAnalysisStep.class.isAssignableFrom(analysisStepClass);
	}
}
