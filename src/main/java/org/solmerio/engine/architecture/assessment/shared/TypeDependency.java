package org.solmerio.engine.architecture.assessment.shared;

import java.io.Serializable;

import org.solmerio.engine.commons.architecture.EAssessmentType;

/** A dependency between two types (or files), with its assessment against the architecture. */
public class TypeDependency implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The depending type. */
	private final String source;

	/** The type depended upon. */
	private final String target;

	/** The assessment. */
	private final EAssessmentType assessment;

	/** Constructor. */
	public TypeDependency(String source, String target, EAssessmentType assessment) {
		this.source = source;
		this.target = target;
		this.assessment = assessment;
	}

	/** Returns the depending type. */
	public String getSource() {
		return source;
	}

	/** Returns the type depended upon. */
	public String getTarget() {
		return target;
	}

	/** Returns the assessment. */
	public EAssessmentType getAssessment() {
		return assessment;
	}

	@Override
	public String toString() {
		return source + " -> " + target + " (" + assessment + ")";
	}
}
