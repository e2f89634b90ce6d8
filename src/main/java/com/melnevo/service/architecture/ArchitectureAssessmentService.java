/*
 * Serves a project's architecture assessments over REST. Each endpoint first turns the optional
 * commit parameter into one history option and opens every index at that option. The single-path
 * GET reads a stored assessment and, when the architecture definition can be loaded from file
 * content, adds assessment details, findings and matched spec item ids to it. The list GET joins
 * stored assessments with uploads still in progress and tags each path with a pending change type.
 * The POST assesses a posted architecture against the type and dependency indices, adds findings,
 * and can mark matched types against a search regex.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemMappingToIdsEvaluator;
import com.melnevo.service.architecture.ArchitectureOverviewInfo.EArchitecturePendingChangeType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotator;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeLookupEnvironmentFactory;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for retrieving stored architecture assessments and for assessing posted architecture definitions.
 */
@Path("api/projects/{project}/architectures/assessments")
public class ArchitectureAssessmentService extends ApiBase {


	@GET
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture assessment", description = "Returns the architecture assessment with the identifier in the path parameter. Returns an empty assessment if an unknown identifier is given.", tags = "Architecture")
	public ArchitectureAssessmentInfo getArchitectureAssessment(
			@Parameter(description = "ID of the project where architecture is defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Uniform path of requested architecture") @PathParam("uniformPath") @DefaultValue("") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since"
					+ " 1970) for which the data should be provided. This can optionally be prefixed by the name"
					+ " of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// Fails with a server error before anything else is opened if the project has no
		// architecture-assessment index.
		checkArchitectureAssessmentIndexExists(projectId);

		// One history option is used for the assessment, findings and content reads, so all three
		// describe the same point in history.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);

		// Findings for the whole project, grouped by path; they are only used below if the
		// architecture definition can be loaded.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyOption, "");

		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);

		ArchitectureAssessmentInfo assessmentInfo = ArchitectureAssessmentUtils
				.getAssessmentInfo(uniformPath.toString(), architectureAssessmentIndex);

		// The definition is rebuilt from the stored file content. If it comes back null, the
		// assessment is returned without enrichment, and the spec item lookup is skipped.
		ArchitectureDefinition architecture = ArchitectureAssessmentUtils
				.getArchitectureDefinition(uniformPath.toString(), contentIndex);

		if (architecture != null) {
			// The spec item ids are computed here so that the evaluator runs only when a
			// definition exists to evaluate.
			addInformationToAssessment(assessmentInfo, architecture, findingsByPath, findMatchedSpecItemIds(architecture));
		}

		return assessmentInfo;
	}

	@GET
	@Path("type-to-file-lookup")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a lookup mapping from types to files.", description = "Returns the lookup mapping from types to files. In the context of architecture assessments the lookup can be used to map from unmapped types of type based architectures to their respective code file location.", tags = "Architecture")
	public Map<String, String> getTypeToFileLookup(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws SolmeRioException {

		HistoryAccessOption historyOption = determineHistoryOption(commit);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyOption);

		// Only the first file of each type is reported
		Map<String, String> result = new HashMap<>();
		// This relies on every type's file list being non-empty. For example, a type mapped to
		// [A.java, B.java] is reported as A.java. The result is a HashMap, so entry order is not
		// kept.
		typeIndex.getTypeFileLookupMap().forEach(entry -> result.put(entry.getKey(), entry.getValue().get(0)));

		return result;
	}

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all architecture assessments", description = "Returns available architecture assessments. All architectures in analyzed and in pending commits are returned including tags on the state of their analysis (added, modified, deleted). Returns an empty list if no assessments available.", tags = "Architecture")
	public List<ArchitectureOverviewInfo> getAllArchitectureAssessments(
			@Parameter(description = "ID of the project where architectures are defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		checkArchitectureAssessmentIndexExists(projectId);
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);


		// Stored keys and in-progress uploads are combined in getArchitectureInfos.
		return getArchitectureInfos(architectureAssessmentIndex, historyOption);
	}

	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Assess architecture definition", description = "Returns the architecture assessment of the given architecture definition.", tags = "Architecture")
	public ArchitectureAssessmentInfo postArchitectureAssessment(
			@Parameter(description = "ID of the project where architecture should be defined.") @PathParam("project") PublicProjectId projectId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "A type search query pattern") @QueryParam("type-search") Pattern typeSearch,
			@RequestBody(description = "Architecture data", required = true) ArchitectureInfo architectureInfo) throws SolmeRioException {
		// The posted architecture is assessed on the spot against dependency data, so these two
		// indices are required instead of the assessment index.
		if (!projectIndexExists("dependencies") || !projectIndexExists("type-dependencies")) {
			throw new InternalServerErrorException("Dependency list and type dependency indices do not exist. "
					+ "Please check if architecture analysis is enabled for project " + projectId + ".");
		}
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		ProjectModuleIndex projectModuleIndex = openProjectIndex(ProjectModuleIndex.class, historyAccessOption);

		// Converts the posted editor model into a definition. That same object is annotated in
		// place below.
		ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo);
		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();

		// getArchitectureDefinition returns the instance it was given, so from here on
		// architecture and annotatedArchitecture are the same annotated object.
		ArchitectureDefinition annotatedArchitecture = getArchitectureDefinition(architecture, typeToFilesLookup,
				typeDependencyIndex, new TypeLookupEnvironmentFactory(typeIndex, projectModuleIndex));

		// The lookup is built from the posted architecture together with the type index's
		// type-to-files map, and it resolves types for the conversion.
		ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);
		ArchitectureAssessmentInfo architectureAssessment =
				ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(annotatedArchitecture, typeToFileLookup);

		// Assessment details are added from the annotated definition before findings, so findings
		// are attached to components that are already filled in.
		ArchitectureAssessmentUtils.addInformationToAssessment(architectureAssessment, annotatedArchitecture);

		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyAccessOption, "");
		ArchitectureAssessmentUtils.addFindingInformationToAssessment(architectureAssessment, architecture,
				findingsByPath);

		// Runs last because it reads the matched types that the conversion above put into each
		// component.
		appendSearchResults(architectureAssessment, typeSearch);

		return architectureAssessment;
	}

	/**
	 * Evaluates the definition and returns a map from component name to matched spec item ids.
	 * evaluate must be called before getComponentToSpecItemIds.
	 */
	private Map<String, List<MelnevoIssue.MelnevoIssueId>> findMatchedSpecItemIds(ArchitectureDefinition architecture) throws StorageException {
		SpecItemMappingToIdsEvaluator evaluator = new SpecItemMappingToIdsEvaluator(
				this.openProjectIndex(SpecItemHistoryIndex.class, null),
				this.getGlobalStorageSystem(),
				this.getProjectStorageSystem(),
				this.getUser()
		);
		evaluator.evaluate(architecture);
		return evaluator.getComponentToSpecItemIds();
	}

	private static void appendSearchResults(ArchitectureAssessmentInfo architectureAssessment,
											Pattern typeSearchPattern) {
		// With no type-search parameter, the assessment is returned without search results.
		if (typeSearchPattern == null) {
			return;
		}
		// Walks every component returned by getSubComponentsRecursively and tests each of its
		// matched types.
		for (ArchitectureComponentInfo component : architectureAssessment.getRoot().getSubComponentsRecursively()) {
			Map<String, String> matchedTypes = component.getMatchedTypes();
			for (String matchedType : matchedTypes.keySet()) {
				// find() matches anywhere in the name. For example, "Service" matches
				// "com.a.FooService". Each hit is stored with the include pattern that produced
				// it.
				if (typeSearchPattern.matcher(matchedType).find()) {
					String pattern = determineMatchingPattern(component, matchedType);
					component.addTypeToSearchResults(matchedType, pattern);
				}
			}
		}
	}

	/**
	 * Goes through the component's code mappings in order. Each mapping is a [type, regex] pair
	 * whose type is parsed case-insensitively. The first INCLUDE regex that fully matches the type
	 * name is returned, and exclude mappings are skipped. For example, the mapping ["include",
	 * "com\\.a\\..*"] makes "com.a.Foo" return "com\\.a\\..*". Unlike the search, String.matches
	 * needs the whole name to match.
	 */
	private static String determineMatchingPattern(ArchitectureComponentInfo component, String matchedType) {
		for (String[] codeMapping : component.getCodeMappings()) {
			ECodeMappingType codeMappingType = EnumUtils.valueOfIgnoreCase(ECodeMappingType.class, codeMapping[0]);
			String pattern = codeMapping[1];
			if (codeMappingType == ECodeMappingType.INCLUDE && matchedType.matches(pattern)) {
				return pattern;
			}
		}
		// A matched type should always come from some include pattern, so reaching this point
		// breaks that rule.
		CCSMAssert.fail(
				"Obtained a matched type that is not matched by any include pattern: " + matchedType + "! This should never happen!");
		return null;
	}

	private static ArchitectureDefinition getArchitectureDefinition(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup, TypeDependencyIndex typeDependencyIndex,
			TypeLookupEnvironmentFactory typeLookupEnvironmentFactory) throws SolmeRioException {
		// Computes, for each scope key, the element locations found from the type-to-files lookup,
		// the type dependencies and the type lookup environment.
		Map<String, ListMap<String, ElementLocation>> scope =
				ArchitectureAssessmentInfoUtils.getScope(architecture, typeToFilesLookup, typeDependencyIndex,
						typeLookupEnvironmentFactory);
		// The annotator writes its result into the given definition, which is why the method can
		// return its argument.
		ArchitectureAnnotator annotator = new ArchitectureAnnotator(architecture, scope);
		annotator.annotateArchitectureWithResult(typeToFilesLookup);
		return architecture;
	}

	/**
	 * Shared guard for both GET endpoints that read stored assessments.
	 */
	private void checkArchitectureAssessmentIndexExists(PublicProjectId projectId) {
		if (!projectIndexExists("architecture-assessment")) {
			throw new InternalServerErrorException("Architecture assessment index does not exist. "
					+ "Please check if architecture analysis is enabled for project " + projectId + ".");
		}
	}

	private static void addInformationToAssessment(ArchitectureAssessmentInfo architectureAssessment,
			ArchitectureDefinition architecture, PairList<String, List<TrackedFinding>> findingsByPath,
			Map<String, List<MelnevoIssue.MelnevoIssueId>> componentNameToMatchedSpecItemIds) {
		// Applied in this order: assessment details from the definition, then findings by path,
		// then spec item ids by component name.
		ArchitectureAssessmentUtils.addInformationToAssessment(architectureAssessment, architecture);
		ArchitectureAssessmentUtils.addFindingInformationToAssessment(architectureAssessment, architecture, findingsByPath);
		ArchitectureAssessmentUtils.addMatchedSpecItemIdsToAssessment(architectureAssessment, componentNameToMatchedSpecItemIds);
	}

	private List<ArchitectureOverviewInfo> getArchitectureInfos(
			ArchitectureAssessmentIndex architectureAssessmentIndex,
			HistoryAccessOption historyOption) throws StorageException {
		// Maps each architecture path with an upload still being analysed to whether that upload
		// adds or deletes it.
		Map<String, EArchitectureUploadType> uploadsInProgress =
				ArchitectureAssessmentUtils.getUploadsInProgress(getProjectStorageSystem(), historyOption);
		List<String> existingArchitectures = architectureAssessmentIndex.getAllKeys();
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes =
				getPendingArchitectureChangeTypes(existingArchitectures, uploadsInProgress);

		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class, historyOption);
		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();

		// A path that is both stored and uploaded appears only once. The set is copied into a list
		// so that positions line up with the values fetched next.
		List<String> architecturePaths = new ArrayList<>(
				CollectionUtils.unionSet(existingArchitectures, uploadsInProgress.keySet()));
		// Relies on getValues returning one entry per path, in the same order, so that
		// architectureElements.get(i) belongs to architecturePaths.get(i).
		List<BasicTokenElementInfo> architectureElements = basicTokenElementIndex.getValues(architecturePaths);

		for (int i = 0; i < architecturePaths.size(); i++) {
			// Every stored path and every ADD or DELETE upload has an entry. An upload path of any
			// other type that is not stored gets a null change type.
			EArchitecturePendingChangeType changeType = pendingChangeTypes.get(architecturePaths.get(i));
			ArchitectureAssessmentInfo assessment =
					ArchitectureAssessmentUtils.getAssessmentInfo(architecturePaths.get(i), architectureAssessmentIndex);
			architectureInfos.add(
					createArchitectureInfo(architecturePaths.get(i), architectureElements.get(i), changeType, assessment));
		}
		return architectureInfos;
	}

	private static ArchitectureOverviewInfo createArchitectureInfo(String uniformPath,
			BasicTokenElementInfo architectureElement, EArchitecturePendingChangeType changeType,
			ArchitectureAssessmentInfo assessment) {
		// Defaults used when there is no assessment: zero violations and orphans, no finding
		// creation, and -1 for timestamps that are unknown.
		int violations = 0;
		int orphans = 0;
		EFindingCreationType findingCreation = EFindingCreationType.NONE;
		long creationTimestamp = -1;
		long modificationTimestamp = -1;

		if (assessment != null) {
			orphans = assessment.orphanCount();
			violations = assessment.getViolationCount();
			findingCreation = assessment.getFindingCreation();
			ArchitectureCreationModificationInfo creationModificationInfo = assessment.getCreationModificationInfo();
			// Creation and modification dates are only copied when the assessment carries that
			// info. Otherwise they stay -1.
			if (creationModificationInfo != null) {
				creationTimestamp = creationModificationInfo.getCreationDate();
				modificationTimestamp = creationModificationInfo.getModificationDate();
			}
		}

		// An architecture counts as in the repository only if it is not pending deletion and the
		// token index has an element for it. For example, a pending ADD that has no element yet
		// gets false.
		boolean isRepositoryArchitecture =
				changeType != EArchitecturePendingChangeType.DELETE && architectureElement != null;

		return new ArchitectureOverviewInfo(uniformPath, changeType, isRepositoryArchitecture, violations, orphans,
				findingCreation, creationTimestamp, modificationTimestamp);
	}

	/**
	 * Classifies paths by their pending state. Example: stored {a, b, c} with uploads {b: ADD, c:
	 * DELETE, d: ADD} gives c DELETE, d ADD, b MODIFY and a NONE.
	 */
	private static Map<String, EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(
			List<String> existingArchitectures, Map<String, EArchitectureUploadType> uploads) {
		Map<String, EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();
		Set<String> addedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.ADD, Map.Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == EArchitectureUploadType.DELETE, Map.Entry::getKey));

		// Each path is a single key in the uploads map, so a deleted path can never also be added
		// or modified.
		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, EArchitecturePendingChangeType.DELETE);
		}

		// Uploaded architectures that already exist count as modifications
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);

		// Stored paths are removed from the added set so that a re-uploaded architecture is tagged
		// MODIFY and not ADD.
		addedPaths.removeAll(modifiedPaths);
		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, EArchitecturePendingChangeType.ADD);
		}

		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, EArchitecturePendingChangeType.MODIFY);
		}

		// Whatever remains of the stored paths after removing added, modified and deleted paths
		// has no pending change. Removing addedPaths here has no effect, since none of them are
		// stored after the earlier removal.
		Set<String> unchangedArchitectures = new HashSet<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);
		for (String unchangedArchitecture : unchangedArchitectures) {
			pendingChangeTypes.put(unchangedArchitecture, EArchitecturePendingChangeType.NONE);
		}
		return pendingChangeTypes;
	}
}
