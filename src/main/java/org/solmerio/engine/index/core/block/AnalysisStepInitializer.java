package org.solmerio.engine.index.core.block;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Initializes and validates a given {@link AnalysisStep} class via its fields
 * and annotations. The result are field accessors for all annotated fields in the
 * given class and in the types of its fields annotated with
 * {@link StepParameterObject}.
 */
public class AnalysisStepInitializer {

	/** The index access fields managed by this instance. */
	private final List<AnalysisStepIndexAccess> indexAccesses = new ArrayList<>();

	/** The delta source fields managed by this instance. */
	private final List<AnalysisStepDeltaSource> deltaSources = new ArrayList<>();

	/** The block parameter fields managed by this instance. */
	private final List<AnalysisStepParameter> analysisStepParameters = new ArrayList<>();

	/**
	 * Used only to name the offending class in validation error messages.
	 */
	private final Class<? extends AnalysisStepBase> analysisStepClass;

	/**
	 * Constructor. Parses the given <code>AnalysisStepClass</code> an creates
	 * field accessors. See class docs for details.
	 * 
	 * @throws TriggerCompilationException
	 *             thrown if the {@link AnalysisStep} is invalid.
	 */
	public AnalysisStepInitializer(Class<? extends AnalysisStepBase> analysisStepClass) throws TriggerCompilationException {
		this.analysisStepClass = analysisStepClass;
		// Starts with an empty path, so fields declared on the step class itself are set directly
		// on the instance.
		initializeFromFields(analysisStepClass, Collections.emptyList());
		// Validation runs only after every field, including those in nested parameter objects, is
		// collected. This catches duplicates across nesting levels.
		validateIndexAccesses();
		validateDeltaSources();
		validateBlockParameters();
	}

	/**
	 * Initializes the instance variables from the given fields. This "recursively"
	 * investigates the given class and all of its superclasses.
	 * 
	 * @throws TriggerCompilationException
	 *             thrown if the {@link AnalysisStep} is invalid.
	 */
	private void initializeFromFields(Class<?> fieldHolder, List<Field> fieldStack)
			throws TriggerCompilationException{

		// A field may carry several of these annotations, and each one registers its own accessor
		// for the same field.
		for (Field field : ReflectionUtils.getAllFields(fieldHolder)) {
			IndexAccess indexAccess = field.getAnnotation(IndexAccess.class);
			if (indexAccess != null) {
				indexAccesses.add(new AnalysisStepIndexAccess(field, fieldStack, indexAccess));
			}

			DeltaSource deltaSource = field.getAnnotation(DeltaSource.class);
			if (deltaSource != null) {
				deltaSources.add(new AnalysisStepDeltaSource(field, fieldStack, deltaSource));
			}

			StepParameter blockParameter = field.getAnnotation(StepParameter.class);
			if (blockParameter != null) {
				analysisStepParameters.add(new AnalysisStepParameter(field, fieldStack, blockParameter));
			}

			// recursively look for any further annotations in the type of the current
			// field.
			StepParameterObject parameterObject = field.getAnnotation(StepParameterObject.class);
			if (parameterObject != null) {
				// The stack is copied so sibling fields keep their own path; appending to the
				// shared list would leak this field into later entries. A parameter object type
				// that contains its own type as a parameter object recurses without end.
				List<Field> newFieldStack = new ArrayList<>(fieldStack);
				newFieldStack.add(field);
				initializeFromFields(field.getType(), newFieldStack);
			}
		}
	}

	/**
	 * Validates the parsed {@link AnalysisStepIndexAccess} instances:
	 * <ol>
	 * <li>No duplicate index accesses for the same index and the same
	 * {@link EIndexAccessMode}</li>
	 * <li>Do not allow write and read access for the same index at the same
	 * time</li>
	 * </ol>
	 * 
	 * @throws TriggerCompilationException
	 *             thrown if the {@link AnalysisStep} is invalid.
	 */
	private void validateIndexAccesses() throws TriggerCompilationException {
		TwoDimHashMap<String, EIndexAccessMode, AnalysisStepIndexAccess> seenAccesses = new TwoDimHashMap<>();
		for (AnalysisStepIndexAccess access : indexAccesses) {
			// Duplicates are keyed on the resolved store name plus mode. An explicit name and a
			// class-derived name that happen to be equal therefore collide.
			if (seenAccesses.containsKey(access.getIndexName(), access.getAccessMode())) {
				AnalysisStepIndexAccess otherAccess = seenAccesses.getValue(access.getIndexName(),
						access.getAccessMode());
				throw new TriggerCompilationException("Had duplicate index access for index " + access.getIndexName()
						+ " in class " + analysisStepClass + ": " + otherAccess + " and " + access);
			}
			seenAccesses.putValue(access.getIndexName(), access.getAccessMode(), access);
		}

		// Second pass over the collected pairs: one index may not be accessed both READ_ONLY and
		// READ_WRITE in the same step.
		for (String indexName : seenAccesses.getFirstKeys()) {
			AnalysisStepIndexAccess readAccess = seenAccesses.getValue(indexName, EIndexAccessMode.READ_ONLY);
			AnalysisStepIndexAccess writeAccess = seenAccesses.getValue(indexName, EIndexAccessMode.READ_WRITE);
			if (readAccess != null && writeAccess != null) {
				throw new TriggerCompilationException("Had read and write index access at the same time for index "
						+ readAccess.getIndexName() + " in class " + analysisStepClass + ": " + readAccess + " and "
						+ writeAccess);
			}
		}
	}

	/**
	 * Validates the parsed {@link AnalysisStepDeltaSource} instances.
	 * 
	 * @throws TriggerCompilationException
	 *             thrown if the {@link AnalysisStep} is invalid.
	 */
	private void validateDeltaSources() throws TriggerCompilationException {
		Map<String, AnalysisStepDeltaSource> seenSources = new HashMap<>();
		for (AnalysisStepDeltaSource source : deltaSources) {
			// At most one delta source per index name, whatever field path it sits on.
			if (seenSources.containsKey(source.getIndexName())) {
				throw new TriggerCompilationException("Had duplicate delta source for index " + source.getIndexName()
						+ " in class " + analysisStepClass + ": " + seenSources.get(source.getIndexName()) + " and " + source);
			}
			seenSources.put(source.getIndexName(), source);
		}
	}

	/**
	 * Validates the parsed {@link AnalysisStepParameter} instances.
	 * 
	 * @throws TriggerCompilationException
	 *             thrown if the {@link AnalysisStep} is invalid.
	 */
	private void validateBlockParameters() throws TriggerCompilationException {
		Map<String, AnalysisStepParameter> seenParameters = new HashMap<>();
		for (AnalysisStepParameter parameter : analysisStepParameters) {
			// Names share one namespace across the step and all nested parameter objects, so equal
			// names on different paths are rejected.
			if (seenParameters.containsKey(parameter.getName())) {
				throw new TriggerCompilationException("Had duplicate block parameter with name " + parameter.getName()
						+ " in class " + analysisStepClass + ": " + seenParameters.get(parameter.getName()) + " and " + parameter);
			}
			seenParameters.put(parameter.getName(), parameter);
		}
	}

	/** Returns the index fields found in this analysis step. */
	public List<AnalysisStepIndexAccess> getIndexAccesses() {
		// Returns the internal list itself, so changes by callers alter this initializer's state.
		return indexAccesses;
	}

	/** Returns the delta sources found in this analysis step. */
	public List<AnalysisStepDeltaSource> getDeltaSources() {
		return deltaSources;
	}

	/** Returns the block parameters found in this analysis step. */
	public List<AnalysisStepParameter> getAnalysisStepParameters() {
		return analysisStepParameters;
	}

}
