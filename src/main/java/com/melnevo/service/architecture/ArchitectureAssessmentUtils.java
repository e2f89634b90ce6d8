package com.melnevo.service.architecture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyPolicyInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.TypeDependencyInfo;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;

/** Reads stored architecture assessments and adds information to them for the architecture services. */
/* package */ class ArchitectureAssessmentUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the stored assessment of the architecture or null if there is none. */
	public static @Nullable ArchitectureAssessmentInfo getAssessmentInfo(String uniformPath,
			ArchitectureAssessmentIndex architectureAssessmentIndex) throws StorageException {
		return architectureAssessmentIndex.getValue(uniformPath);
	}

	/**
	 * Returns the definition of the architecture stored in the content index or null if the file is missing or no
	 * valid architecture.
	 */
	public static @Nullable ArchitectureDefinition getArchitectureDefinition(String uniformPath,
			TokenElementIndex contentIndex) throws StorageException {
		TokenElementInfo element = contentIndex.getValue(uniformPath);
		if (element == null) {
			return null;
		}
		try {
			return ArchitectureDefinitionReader.read(uniformPath, element.getText());
		} catch (SolmeRioException e) {
			LOGGER.warn("Could not read architecture " + uniformPath + ": " + e.getMessage(), e);
			return null;
		}
	}

	/** Adds the scope and the creation and modification info of the architecture to the assessment. */
	public static void addInformationToAssessment(ArchitectureAssessmentInfo assessment,
			ArchitectureDefinition architecture) {
		assessment.setIncludeScopePattern(architecture.getScopeIncludePattern());
		assessment.setExcludeScopePattern(architecture.getScopeExcludePattern());
		if (architecture.getCreationAndModificationInfo() != null) {
			assessment.setCreationModificationInfo(architecture.getCreationAndModificationInfo());
		}
	}

	/**
	 * Attaches the ids of the findings to the violating dependencies of invalid policies: a finding belongs to a
	 * dependency if its message names both types.
	 */
	public static void addFindingInformationToAssessment(ArchitectureAssessmentInfo assessment,
			ArchitectureDefinition architecture, PairList<String, List<TrackedFinding>> findingsByPath) {
		List<TrackedFinding> findings = new ArrayList<>();
		for (List<TrackedFinding> pathFindings : findingsByPath.getSecondList()) {
			findings.addAll(pathFindings);
		}
		for (DependencyPolicyInfo policy : assessment.getPolicies()) {
			if (policy.getAssessmentType() != EAssessmentType.INVALID) {
				continue;
			}
			for (TypeDependencyInfo dependency : new ArrayList<>(policy.getDependencies())) {
				for (TrackedFinding finding : findings) {
					String message = finding.getMessage();
					if (message != null && message.contains(dependency.getFrom())
							&& message.contains(dependency.getTo())) {
						policy.addFindingIdToDependency(dependency, finding.getId());
						break;
					}
				}
			}
		}
	}

	/** Sets the matched spec item ids of each component found in the map. */
	public static void addMatchedSpecItemIdsToAssessment(ArchitectureAssessmentInfo assessment,
			Map<String, List<MelnevoIssueId>> componentNameToMatchedSpecItemIds) {
		for (ArchitectureComponentInfo component : assessment.getRoot().getSubComponentsRecursively()) {
			List<MelnevoIssueId> ids = componentNameToMatchedSpecItemIds.get(component.name);
			component.setMatchedSpecItemIds(ids == null ? Collections.emptyList() : ids);
		}
	}

	/**
	 * Returns the architecture uploads whose analysis is pending at the history option, by uniform path. A later
	 * upload of a path overrides an earlier one.
	 */
	public static Map<String, EArchitectureUploadType> getUploadsInProgress(ProjectStorageSystem storageSystem,
			@Nullable HistoryAccessOption historyOption) throws StorageException {
		ArchitectureUploadAnalysisStateIndex stateIndex = storageSystem
				.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		String branchName = null;
		long maxTimestamp = Long.MAX_VALUE;
		if (historyOption != null) {
			branchName = historyOption.getBranchName();
			if (!historyOption.isReadHead()) {
				maxTimestamp = historyOption.getTimestamp();
			}
		}
		Map<String, EArchitectureUploadType> uploads = new HashMap<>();
		stateIndex.getPendingUploads(branchName, maxTimestamp).values().forEach(uploads::putAll);
		return uploads;
	}
}
