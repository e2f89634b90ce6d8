package com.melnevo.index.precommit;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/**
 * Change retriever that turns the uploads staged in the {@link PreCommitUploadStagingIndex} into commits of the
 * pre-commit branches. It is started by name ({@link PreCommitUtils#PRE_COMMIT_UPLOAD_CHANGE_RETRIEVER_TRIGGER_NAME})
 * when an upload is staged; the connection reading the staged uploads is left to the project's connector.
 */
public abstract class PreCommitUploadChangeRetriever extends RepositoryChangeRetrieverBase {
	// the class names the trigger
}
