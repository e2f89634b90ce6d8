package com.melnevo.index.testgap.assessment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

/** The methods of a test gap analysis, each with its assessment. */
public class AssessedTgaData {

	/** The assessed methods. */
	private final List<AssessedMethodData> methods;

	/** Constructor. */
	public AssessedTgaData(List<AssessedMethodData> methods) {
		this.methods = new ArrayList<>(methods);
	}

	/** Returns all assessed methods; their state is the test gap state. */
	public List<AssessedMethodData> getMethods() {
		return methods;
	}

	/**
	 * Returns the methods, without the unchanged ones if asked, with the state of the mode: the execution state
	 * for an execution-only analysis, the test gap state otherwise.
	 */
	public List<AssessedMethodData> getFilteredMethods(boolean excludeUnchangedMethods, boolean executionOnly) {
		List<AssessedMethodData> result = new ArrayList<>();
		for (AssessedMethodData method : methods) {
			if (excludeUnchangedMethods && method.getAssessment().testGapState == ETestGapState.UNCHANGED) {
				continue;
			}
			result.add(executionOnly ? method.withExecutionState() : method);
		}
		return result;
	}

	/** The states of a method in the three views of an analysis. */
	public static class MethodAssessment {

		/** The test gap state. */
		public final ETestGapState testGapState;

		/** The churn state: {@link ETestGapState#UNCHANGED} or the kind of the untested change. */
		public final ETestGapState churnState;

		/** The execution state. */
		public final ETestGapState executionState;

		/** Constructor. */
		public MethodAssessment(ETestGapState testGapState, ETestGapState churnState, ETestGapState executionState) {
			this.testGapState = testGapState;
			this.churnState = churnState;
			this.executionState = executionState;
		}
	}

	/** A method with its assessment. */
	public static class AssessedMethodData {

		/** Orders by the uniform path of the method's file. */
		public static final Comparator<AssessedMethodData> UNIFORM_PATH_COMPARATOR = Comparator
				.comparing(method -> method.getLocation().getUniformPath());

		/** Orders by the method's name. */
		public static final Comparator<AssessedMethodData> METHOD_NAME_COMPARATOR = Comparator
				.comparing(AssessedMethodData::getMethodName);

		/** The location of the method. */
		private final MethodLocation location;

		/** The name of the method. */
		private final String methodName;

		/** The timestamp of the latest change of the method. */
		private final long lastChangeTimestamp;

		/** The assessment. */
		private final MethodAssessment assessment;

		/** The state of the view this object stands for. */
		private final ETestGapState testGapState;

		/** Constructor; the state is the test gap state. */
		public AssessedMethodData(MethodLocation location, String methodName, long lastChangeTimestamp,
				MethodAssessment assessment) {
			this(location, methodName, lastChangeTimestamp, assessment, assessment.testGapState);
		}

		/** Constructor. */
		private AssessedMethodData(MethodLocation location, String methodName, long lastChangeTimestamp,
				MethodAssessment assessment, ETestGapState testGapState) {
			this.location = location;
			this.methodName = methodName;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.assessment = assessment;
			this.testGapState = testGapState;
		}

		/** Returns this method with the execution state as its state. */
		private AssessedMethodData withExecutionState() {
			return new AssessedMethodData(location, methodName, lastChangeTimestamp, assessment,
					assessment.executionState);
		}

		/** @see #location */
		public MethodLocation getLocation() {
			return location;
		}

		/** @see #methodName */
		public String getMethodName() {
			return methodName;
		}

		/** @see #lastChangeTimestamp */
		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		/** @see #assessment */
		public MethodAssessment getAssessment() {
			return assessment;
		}

		/** @see #testGapState */
		public ETestGapState getTestGapState() {
			return testGapState;
		}
	}
}
