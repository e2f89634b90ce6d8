package com.melnevo.index.architecture.external;

import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotator;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeLookupEnvironmentFactory;
import org.solmerio.engine.index.shared.CommitDescriptor;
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
 * {@link ArchitectureAssessmentIndex} at the upload commit; a deleted architecture's assessment is removed there. An
 * upload commit after the newest commit of its branch joins the branch's commits, so reads at its head see it. It is
 * started by its name when an architecture is uploaded (and polls now and then).
 */
public class ExternalArchitectureUploadChangeRetriever extends PeriodicAnalysisStepBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The pending uploads. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private ArchitectureUploadAnalysisStateIndex stateIndex;

	/** The commits of the project. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** The children of the commits. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private CommitChildrenIndex commitChildrenIndex;

	/** The uploaded architectures. */
	@BranchingLayerAccess(ExternalArchitectureUploadIndex.class)
	private IBranchingLayer uploadLayer;

	/** The assessments. */
	@BranchingLayerAccess(ArchitectureAssessmentIndex.class)
	private IBranchingLayer assessmentLayer;

	/** The types of the files. */
	@BranchingLayerAccess(TypeIndex.class)
	private IBranchingLayer typeLayer;

	/** The dependencies of the types. */
	@BranchingLayerAccess(TypeDependencyIndex.class)
	private IBranchingLayer typeDependencyLayer;

	/** The project's modules. */
	@BranchingLayerAccess(ProjectModuleIndex.class)
	private IBranchingLayer projectModuleLayer;

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		for (Map.Entry<CommitDescriptor, Map<String, EArchitectureUploadType>> upload : stateIndex
				.getPendingUploads(null, Long.MAX_VALUE).entrySet()) {
			CommitDescriptor commit = upload.getKey();
			HistoryAccessOption readOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
					commit.getTimestamp());
			ArchitectureUploadInfo uploadInfo = new ExternalArchitectureUploadIndex(uploadLayer.openStore(readOption))
					.getCommitInfo();
			ArchitectureAssessmentIndex assessmentIndex = new ArchitectureAssessmentIndex(assessmentLayer.openStore(
					HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp())));
			for (Map.Entry<String, EArchitectureUploadType> entry : upload.getValue().entrySet()) {
				String path = entry.getKey();
				if (entry.getValue() == EArchitectureUploadType.DELETE) {
					assessmentIndex.removeValue(path);
				} else if (uploadInfo != null && uploadInfo.getUniformPaths().contains(path)) {
					String xml = uploadInfo.getArchitectures().get(uploadInfo.getUniformPaths().indexOf(path));
					assessArchitecture(readOption, path, xml, assessmentIndex);
				}
				stateIndex.removeValue(path, commit);
			}
			IntegrateImportedAnalysisResultsTrigger.addCommitAfterLatestCommitOfBranch(commitDescriptorIndex,
					commitChildrenIndex, commit);
		}
		return null;
	}


	/** Assesses the architecture on the type dependencies read with the option and stores the assessment. */
	private void assessArchitecture(HistoryAccessOption readOption, String path, String xml,
			ArchitectureAssessmentIndex assessmentIndex) throws StorageException {
		try {
			ArchitectureDefinition architecture = ArchitectureDefinitionReader.read(path, xml);
			TypeIndex typeIndex = new TypeIndex(typeLayer.openStore(readOption));
			ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();
			ArchitectureAnnotator annotator = new ArchitectureAnnotator(architecture,
					ArchitectureAssessmentInfoUtils.getScope(architecture, typeToFilesLookup,
							new TypeDependencyIndex(typeDependencyLayer.openStore(readOption)),
							new TypeLookupEnvironmentFactory(typeIndex,
									new ProjectModuleIndex(projectModuleLayer.openStore(readOption)))));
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
