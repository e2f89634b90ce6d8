package com.melnevo.index.architecture.external;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotator;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeLookupEnvironmentFactory;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;

/**
 * Processes the pending architecture uploads of the {@link ArchitectureUploadAnalysisStateIndex}, oldest first: each
 * uploaded architecture is assessed on the type dependencies of its branch and its assessment is written to the
 * {@link ArchitectureAssessmentIndex} at the upload commit; a deleted architecture's assessment is removed there.
 */
public class ExternalArchitectureUploadChangeRetriever extends PrivilegedTriggerBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		ArchitectureUploadAnalysisStateIndex stateIndex = indexLayer.openProjectIndex(projectId,
				ArchitectureUploadAnalysisStateIndex.class, null);
		IBranchingLayer uploadLayer = indexLayer.openProjectStorageSystem(projectId)
				.openBranchingLayer(ExternalArchitectureUploadIndex.class);
		for (Map.Entry<CommitDescriptor, Map<String, EArchitectureUploadType>> upload : stateIndex
				.getPendingUploads(null, Long.MAX_VALUE).entrySet()) {
			CommitDescriptor commit = upload.getKey();
			ArchitectureUploadInfo uploadInfo = new ExternalArchitectureUploadIndex(uploadLayer
					.openStore(HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())))
					.getCommitInfo();
			ArchitectureAssessmentIndex assessmentIndex = indexLayer.openProjectIndex(projectId,
					ArchitectureAssessmentIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
			for (Map.Entry<String, EArchitectureUploadType> entry : upload.getValue().entrySet()) {
				String path = entry.getKey();
				if (entry.getValue() == EArchitectureUploadType.DELETE) {
					assessmentIndex.removeValue(path);
				} else if (uploadInfo != null && uploadInfo.getUniformPaths().contains(path)) {
					String xml = uploadInfo.getArchitectures().get(uploadInfo.getUniformPaths().indexOf(path));
					assessArchitecture(projectId, commit, path, xml, assessmentIndex);
				}
				stateIndex.removeValue(path, commit);
			}
		}
	}

	/** Assesses the architecture on the type dependencies of the commit's branch and stores the assessment. */
	private void assessArchitecture(InternalProjectId projectId, CommitDescriptor commit, String path, String xml,
			ArchitectureAssessmentIndex assessmentIndex) throws StorageException {
		HistoryAccessOption readOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		try {
			ArchitectureDefinition architecture = ArchitectureDefinitionReader.read(path, xml);
			TypeIndex typeIndex = indexLayer.openProjectIndex(projectId, TypeIndex.class, readOption);
			ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();
			ArchitectureAnnotator annotator = new ArchitectureAnnotator(architecture,
					ArchitectureAssessmentInfoUtils.getScope(architecture, typeToFilesLookup,
							indexLayer.openProjectIndex(projectId, TypeDependencyIndex.class, readOption),
							new TypeLookupEnvironmentFactory(typeIndex,
									indexLayer.openProjectIndex(projectId, ProjectModuleIndex.class, readOption))));
			annotator.annotateArchitectureWithResult(typeToFilesLookup);
			assessmentIndex.setValue(path, ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(architecture,
					ITypeToFileLookup.create(architecture, typeToFilesLookup)));
		} catch (StorageException e) {
			throw e;
		} catch (SolmeRioException e) {
			LOGGER.error("Could not assess uploaded architecture " + path + ": " + e.getMessage(), e);
		}
	}
}
