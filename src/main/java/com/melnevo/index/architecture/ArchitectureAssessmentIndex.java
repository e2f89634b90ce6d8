package com.melnevo.index.architecture;

import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The assessments of the architectures of a project, by the uniform path of the architecture file. */
@Index(name = ArchitectureAssessmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = ArchitectureAssessmentInfo.class)
public class ArchitectureAssessmentIndex extends SerializationBasedValueIndex<ArchitectureAssessmentInfo>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "architecture-assessment";

	/** Constructor. */
	public ArchitectureAssessmentIndex(IStore store) {
		super(store);
	}
}
