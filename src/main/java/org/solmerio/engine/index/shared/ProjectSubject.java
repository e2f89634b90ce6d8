package org.solmerio.engine.index.shared;

/**
 * A {@link ISubject} representing a project.
 *
 */
public class ProjectSubject implements ISubject {

	/**
	 * The id of the project.
	 */
	private final IProjectId projectId;

	/** Constructor. */
	public ProjectSubject(IProjectId projectId) {
		this.projectId = projectId;
	}

	@Override
	public String getSubjectId() {
		// The subject id is exactly the project id's string form, so it changes whenever that
		// format changes.
		return projectId.toString();
	}

	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.PROJECT;
	}


}
