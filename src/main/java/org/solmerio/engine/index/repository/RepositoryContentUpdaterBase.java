package org.solmerio.engine.index.repository;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.melnevo.index.metadata.abap.AbapFileMetadataReader;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import org.solmerio.engine.index.iec.StructuredTextElementInfoExtractorBachmann;
import org.solmerio.engine.index.iec.StructuredTextElementInfoExtractorPCWORX;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.repository.base.RepositoryContentCacheIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.CompileCommandReportContentIndex;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.resource.GeneralReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndexBase.ReportContent;
import org.solmerio.engine.index.resource.SapScovReportContentIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.LanguageInfo;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.element_details.CodeScopeDetail;
import org.solmerio.engine.index.shared.element_details.HiddenTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.PartOfTestCodeDetail;
import org.solmerio.engine.index.shared.element_details.ProjectModuleTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.index.util.XXHashUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Abstract analyzer for repository content updaters.
 */
public abstract class RepositoryContentUpdaterBase extends RepositoryChangesProcessorBase {

	/** Parameter name for the author transformation configuration. */
	public static final String AUTHOR_TRANSFORMATION_PARAMETER = "author-transformation";

	/** Parameter for the encoding to use. */
	public static final String ENCODING_PARAMETER = "encoding";

	/**
	 * Parameter for a pattern to extract partition identifiers from the file path.
	 */
	public static final String PARTITION_PATTERN_PARAMETER = "partition-pattern";

	/** Parameter for the connector id. */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * As access to the {@link BinaryElementIndex} is quite expensive in terms of
	 * runtime, we explicitly trigger all loads at the end of the processing and
	 * perform updates all at once as well.
	 */
	private final PairList<String, byte[]> binaryElementValues = new PairList<>();

	/** As {@link #binaryElementValues} */
	private final PairList<String, ReportContent> reportContentValues = new PairList<>();

	/** As {@link #binaryElementValues} */
	private final List<BasicTokenElementInfo> tokenElementValues = new ArrayList<>();

	/** The commit tree index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Patterns used to rename branches. The first argument of each pair is a
	 * regular expression that is used to match branch names, the second argument
	 * the replacement. See {@link Matcher#replaceAll(String)}.
	 */
	@StepParameter(value = "branch-rename-pattern", optional = true)
	private final PairList<String, String> branchTransformation = new PairList<>();

	/** See {@link IRepositoryConnection} */
	@VisibleForTesting
	protected IRepositoryConnection repositoryConnection;

	/** Index for binary files */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BinaryElementIndex binaryElementIndex;

	/** Index for general external analysis report files */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private GeneralReportContentIndex generalReportContentIndex;

	/** Index for compile command report files */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CompileCommandReportContentIndex compileCommandReportContentIndex;

	/** Index for SAP SCOV report files */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SapScovReportContentIndex sapScovReportContentIndex;

	/** Index for storing external analysis reports */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisReportArchiveIndex externalAnalysisReportArchiveIndex;

	/** Index for the basic token elements */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * The {@link BasicTokenElementIndex} instances of the parent revisions.
	 */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<BasicTokenElementIndex> parentBasicTokenElementIndexes;

	/** Whether this connector only fetches hidden elements. */
	@StepParameter(value = "hidden-element-connector", optional = true)
	protected boolean hiddenElementConnector = false;

	/** Local log file index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex logFileIndex;

	/**
	 * Index which cumulates the changed files of all repositories for one project.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectRepositoryChangeIndex projectChangeIndex;

	/** Meta-index entry for all logs of a project. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex globalLogIndex;

	/** The index to map from scheduling commits to actual commits to process */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	/** Cache */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	@VisibleForTesting
	protected RepositoryContentCacheIndex contentCache;

	/** Project meta-index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/** The index which holds the current connector status. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectConnectorStatusIndex connectorStatusIndex;

	/** The default encoding */
	@StepParameter(value = ENCODING_PARAMETER, optional = true)
	private String encoding = null;

	/**
	 * See {@link #PARTITION_PATTERN_PARAMETER}
	 */
	@StepParameter(value = PARTITION_PATTERN_PARAMETER, optional = true)
	private String partitionPattern = null;

	/** The connector id. */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** The transformations for authors in this project */
	@StepParameter(value = AUTHOR_TRANSFORMATION_PARAMETER, optional = true)
	private final PairList<String, String> authorTransformation = new PairList<>();

	/**
	 * The compiled replacements.
	 *
	 * @see #authorTransformation
	 */
	private StringTransformation compiledAuthorTransformation;

	/** Filtering support */
	@StepParameterObject
	private final RepositoryContentUpdaterFilteringSupport filteringSupport = new RepositoryContentUpdaterFilteringSupport();

	/** Language mapping support */
	@StepParameterObject
	private final LanguageMappingSupport languageMappingSupport = new LanguageMappingSupport();

	/**
	 * Support for mapping and processing external analysis reports
	 */
	@StepParameterObject
	protected final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	/** Support for path transformations */
	@StepParameterObject
	@VisibleForTesting
	protected final RepositoryPathTransformationSupport pathTransformationSupport = new RepositoryPathTransformationSupport(
			() -> repositoryConnection.getConnectionIdentifier());

	/** Support for mapping code scopes */
	@StepParameterObject
	private final RepositoryContentUpdaterCodeScopeSupport codeScopeSupport = new RepositoryContentUpdaterCodeScopeSupport();

	/** Extractors generating {@link BasicTokenElementInfo} from a file **/
	private final List<ITokenElementInfoExtractor> tokenElementInfoExtractors = Arrays
			.asList(new StructuredTextElementInfoExtractorPCWORX(), new StructuredTextElementInfoExtractorBachmann());

	/**
	 * Caches the information about whether the project's analysis profile contains
	 * any language supported for ABAP metadata.
	 */
	private boolean hasAbapLanguagesWithMetaDataSupport = false;

	/**
	 * Collects {@link RepositoryChangeEntry}s representing changes to repository
	 * content that must be hidden from the user.
	 */
	private final Set<RepositoryChangeEntry> hiddenEntries = new HashSet<>();

	/** {@inheritDoc} */
	@Override
	protected void processChangedEntries(List<RepositoryChangeEntry> changeEntries,
			List<RepositoryChangeEntry> allChangeEntriesWithoutResourceDetails, boolean firstRunOfDelta)
			throws RepositoryException, SolmeRioException {
		// Recomputed at the start of every run so that isAbapMetadataFile, which is called while
		// content is loaded below, uses the current analysis profile.
		hasAbapLanguagesWithMetaDataSupport = calculateHasAbapLanguagesWithMetaDataSupport();

		BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(
				StringTransformation.fromStringPairs(branchTransformation), commitTreeIndex);
		// The branch is un-renamed before the lookup in the commit tree through the renaming
		// facade.
		ICommitTreeNode schedulingCommitCommitTreeNode = getCurrentCommitTreeNode(branchRenamingFacade);

		try {
			// The connection is created inside the try, so the finally block closes it whenever a
			// later step fails. closeConnectionSafely accepts a null connection in case creation
			// itself threw.
			repositoryConnection = createRepositoryConnection();

			// The log entries and branch information are written only on the first run of a delta.
			// Later runs only load and store content.
			if (firstRunOfDelta) {
				// Must run before the patching below, because the extra entries are added to both
				// lists and need their change types patched as well.
				extendEntriesFromOtherParentNodes(changeEntries, allChangeEntriesWithoutResourceDetails,
						branchRenamingFacade, schedulingCommitCommitTreeNode);
				extendEntriesIfRequired(changeEntries, allChangeEntriesWithoutResourceDetails,
						schedulingCommitCommitTreeNode);

				// Patching happens before the global log entry is stored. This way the add, edit
				// and delete counts use the patched types, and deletions of absent elements are
				// not counted.
				allChangeEntriesWithoutResourceDetails = getPatchedEntries(allChangeEntriesWithoutResourceDetails,
						schedulingCommitCommitTreeNode);
				storeGlobalLogEntry(allChangeEntriesWithoutResourceDetails, schedulingCommitCommitTreeNode,
						branchRenamingFacade);
				updateBranchInformation();
			}

			// Patching can drop deletions of elements that are not in the index, so the list may
			// become empty here even if it was not before.
			changeEntries = getPatchedEntries(changeEntries, schedulingCommitCommitTreeNode);
			if (changeEntries.isEmpty()) {
				// if nothing changed, we don't have to load data
				return;
			}

			// Content is only buffered in memory here, and persistContent then writes each buffer
			// in one call.
			loadAndProcessRepositoryContent(changeEntries, branchRenamingFacade);
			persistContent();

			removeDeletedElements(changeEntries);
			if (!hiddenElementConnector) {
				calculateHiddenEntriesFromDeletions(changeEntries);
				// Removes entries hidden during loading as well as hidden deletions, so neither
				// reaches the log file index or the project change index.
				changeEntries.removeAll(hiddenEntries);
				updateRepositoryLogFileIndex(changeEntries);
				updateProjectRepositoryChangeIndex(changeEntries);
			}
		} catch (RepositoryException e) {
			// Only a RepositoryException marks the connector as down. A SolmeRioException propagates
			// without changing the connector status.
			storeConnectorDownStatus("Error fetching content: " + e.getMessage());
			throw e;
		} finally {
			closeConnectionSafely();
		}
	}

	/**
	 * Allows one to extend the change entries with further entries that must be
	 * loaded for this commit for reasons unique to this connector.
	 */
	protected void extendEntriesIfRequired(List<RepositoryChangeEntry> changeEntries,
			List<RepositoryChangeEntry> allChangeEntriesWithoutResourceDetails, ICommitTreeNode commitTreeNode)
			throws SolmeRioException {
		// Needs to be overwritten by some connectors
	}

	/** Determines whether the profile contains ABAP language as well as metadata */
	private boolean calculateHasAbapLanguagesWithMetaDataSupport() throws StorageException {
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);

		if (config == null) {
			return false;
		}

		AnalysisProfile analysisProfile = config.getEmbeddedProfile();

		if (analysisProfile == null) {
			return false;
		}

		return !Sets.intersection(analysisProfile.getLanguages(), AbapFileMetadataReader.LANGUAGES_WITH_ABAP_METADATA_FILES).isEmpty();
	}

	/**
	 * Stores the information that there was an error accessing the repository.
	 */
	protected void storeConnectorDownStatus(String error) throws StorageException {
		connectorStatusIndex.storeConnectorStatus(getConnectionIdentifier(),
				ProjectConnectorStatus.EConnectorStatus.ERROR, error);
	}

	/**
	 * Merges the commit tree into the project change index, unless this is a
	 * hidden element connector.
	 */
	private void updateBranchInformation() throws StorageException {
		if (!hiddenElementConnector) {
			this.projectChangeIndex.mergeCommitTree(this.commitTreeIndex.loadTree(),
					this.repositoryConnection.getConnectionIdentifier());
		}
	}

	/**
	 * Close the repository connection and log exceptions as errors without
	 * rethrowing.
	 */
	private void closeConnectionSafely() {
		try {
			if (repositoryConnection != null) {
				repositoryConnection.close();
			}
		} catch (RepositoryException e) {
			// Close errors are only logged, so an exception already thrown in the try block of
			// processChangedEntries is not replaced.
			LOGGER.error("Error while closing repository connection: " + e.getMessage(), e);
		}
	}

	/** Returns the {@link ICommitTreeNode} of the current revision. */
	private ICommitTreeNode getCurrentCommitTreeNode(BranchRenamingCommitTreeFacade branchRenamingFacade) {
		return branchRenamingFacade.getNodeByBranchAndAdjustedTimestamp(
				branchRenamingFacade.unrenameBranch(getSchedulingCommit().getBranchName()),
				getSchedulingCommit().getTimestamp());
	}

	/**
	 * Determines the repository change entries of additional parent nodes that
	 * must be scanned and adds them to both given entry lists.
	 */
	private void extendEntriesFromOtherParentNodes(List<RepositoryChangeEntry> changeEntries,
			List<RepositoryChangeEntry> allChangeEntriesWithoutResourceDetails,
			BranchRenamingCommitTreeFacade branchRenamingFacade, ICommitTreeNode schedulingCommitCommitTreeNode)
			throws SolmeRioException {
		try {
			List<ICommitTreeNode> requiredNodes = RepositoryContentUpdaterUtils
					.determineRequiredAdditionalNodesToBeScanned((ParentedCommitDescriptor) getSchedulingCommit(),
							schedulingCommitCommitTreeNode, branchRenamingFacade, commitDescriptorIndex, true,
							new MergeAncestorExplorer(getMergedRevisionsFilter(branchRenamingFacade),
									getMergedRevisionsFilter(branchRenamingFacade)));

			List<RepositoryChangeEntry> additionalEntries = determineAdditionalRepositoryLogEntries(
					allChangeEntriesWithoutResourceDetails, requiredNodes, branchRenamingFacade,
					schedulingCommitCommitTreeNode);

			changeEntries.addAll(additionalEntries);
			allChangeEntriesWithoutResourceDetails.addAll(additionalEntries);
		} catch (RepositoryException e) {
			throw new SolmeRioException(e);
		} catch (CommitResolutionException e) {
			// A failed commit resolution is only logged, and processing continues with the
			// original entries. Repository errors, by contrast, abort the run.
			LOGGER.error("Failed to extend entries from other parent nodes.", e);
		}
	}

	/**
	 * Subclasses can overwrite this method to enable a different behavior.
	 */
	protected MergedRevisionsFilter getMergedRevisionsFilter(BranchRenamingCommitTreeFacade branchRenamingFacade) {
		return new AcceptAllMergedRevisionsFilter(branchRenamingFacade);
	}

	private List<RepositoryChangeEntry> getPatchedEntries(List<RepositoryChangeEntry> changeEntries,
			ICommitTreeNode commitTreeNode) throws SolmeRioException {
		LOGGER.debug("Checking if entries should be patched for revision {}", commitTreeNode.getRevision());
		// Assumes the scheduling commit is a ParentedCommitDescriptor, because the cast fails
		// otherwise.
		CommitDescriptor firstParent = ((ParentedCommitDescriptor) getSchedulingCommit()).getFirstParentCommit();

		// Without a first parent the entries are taken as they are.
		if (firstParent != null) {
			List<? extends ICommitTreeNode> parentNodes = commitTreeNode.getNonEmptyParents();

			/*
			 * Patch the entries if the commit tree node has no parents or its first parent
			 * is not the first parent of the scheduling commit.
			 */
			if (parentNodes.isEmpty() || !isSameCommit(parentNodes.get(0), firstParent)) {
				return getPatchedChangeTypes(changeEntries, basicTokenElementIndex);
			}
		}
		return changeEntries;
	}

	/**
	 * Determine whether this commit tree node is the same as the given commit by
	 * comparing branch and timestamp.
	 */
	private static boolean isSameCommit(ICommitTreeNode commitTreeNode, CommitDescriptor commitDescriptor) {
		// orElseThrow throws if the parent node has no adjusted timestamp. Both timestamp and
		// branch must match.
		return commitTreeNode.getAdjustedTimestamp().orElseThrow() == commitDescriptor.getTimestamp()
				&& commitTreeNode.getRevision().getBranchName().equals(commitDescriptor.getBranchName());
	}

	/**
	 * Determine the repository log entries to use in addition to the ones
	 * retrieved.
	 * <p>
	 * Paths that are already contained in the given entries are skipped.
	 */
	private List<RepositoryChangeEntry> determineAdditionalRepositoryLogEntries(List<RepositoryChangeEntry> changeEntries,
			List<ICommitTreeNode> requiredNodes, BranchRenamingCommitTreeFacade branchRenamingFacade,
			ICommitTreeNode schedulingCommitCommitTreeNode) throws RepositoryException, StorageException {

		// The set is shared by all required nodes, so each path is added at most once. The first
		// node in requiredNodes that reports a path wins, and paths already in the given entries
		// are never added.
		Set<String> seenPaths = new HashSet<>(CollectionUtils.map(changeEntries, RepositoryChangeEntry::getRepositoryPath));
		List<RepositoryChangeEntry> result = new ArrayList<>();

		for (ICommitTreeNode requiredNode : requiredNodes) {
			determineAdditionalRepositoryLogEntries(requiredNode, result, seenPaths, branchRenamingFacade,
					schedulingCommitCommitTreeNode);
		}

		return result;
	}

	/** Helper for {@link #determineAdditionalRepositoryLogEntries} */
	private void determineAdditionalRepositoryLogEntries(ICommitTreeNode requiredNode, List<RepositoryChangeEntry> result,
			Set<String> seenPaths, BranchRenamingCommitTreeFacade branchRenamingFacade,
			ICommitTreeNode schedulingCommitCommitTreeNode) throws RepositoryException, StorageException {
		List<? extends ICommitTreeNode> nonEmptyParents = RepositoryChangeRetrieverUtils
				.determineNonEmptyParentsIncludingForkInformation(requiredNode, repositoryConnection,
						commitDescriptorIndex, branchRenamingFacade);

		// Without any parent, all crawled paths are treated as additions.
		if (nonEmptyParents.isEmpty()) {
			Set<String> paths = repositoryConnection.crawl(requiredNode.getRevision());

			// seenPaths::add both checks and records a path. The new entries carry the scheduling
			// commit's revision, not the required node's, so they are processed as part of the
			// scheduling commit.
			paths.stream().filter(seenPaths::add)
					.forEach(path -> result.add(new RepositoryChangeEntry(path,
							schedulingCommitCommitTreeNode.getRevision().getRevision(), ERepositoryChangeType.ADD,
							getSchedulingCommit())));

			return;
		}

		// Only the first non-empty parent is used to compute the changes. A null change set adds
		// no entries.
		RepositoryChangeSet changeSet = RepositoryChangeRetrieverUtils.determineChangeSet(requiredNode,
				nonEmptyParents.get(0), branchRenamingFacade, repositoryConnection);
		if (changeSet != null) {
			List<String> paths = changeSet.getChangePaths().stream().filter(seenPaths::add).toList();

			for (String path : paths) {
				addChangeEntry(result, schedulingCommitCommitTreeNode, changeSet, path);
			}
		}
	}

	private void addChangeEntry(List<RepositoryChangeEntry> result, ICommitTreeNode schedulingCommitCommitTreeNode,
			RepositoryChangeSet changeSet, String path) {
		RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);
		String revision = schedulingCommitCommitTreeNode.getRevision().getRevision();

		result.add(new RepositoryChangeEntry(path, revision, changeInfo.getChangeType(), getSchedulingCommit(),
				changeInfo.getOriginPath(), changeInfo.getOriginCommit()));
	}

	/**
	 * Patches the change types of the given entries depending on whether the
	 * respective element exists in the given token element index. Deletions of
	 * missing elements are dropped, edits of missing elements become additions and
	 * additions of existing elements become edits. Report entries are kept as they
	 * are.
	 */
	List<RepositoryChangeEntry> getPatchedChangeTypes(List<RepositoryChangeEntry> repositoryChangeEntries,
			BasicTokenElementIndex tokenElementIndex) throws SolmeRioException {
		LOGGER.debug("Patching changes types");
		// The loop below relies on tokenElements having one slot per path in the same order, with
		// null where the index holds no element.
		List<String> uniformPaths = CollectionUtils.mapWithException(repositoryChangeEntries,
				pathTransformationSupport::getUniformPath);
		List<BasicTokenElementInfo> tokenElements = tokenElementIndex.getTokenElements(uniformPaths);

		List<RepositoryChangeEntry> filteredRepositoryChangeEntries = new ArrayList<>(repositoryChangeEntries.size());

		for (int i = 0; i < repositoryChangeEntries.size(); i++) {
			RepositoryChangeEntry repositoryChangeEntry = repositoryChangeEntries.get(i);
			if (reportMappingSupport.isReportPath(repositoryChangeEntry)) {
				// for external reports, we always take the change as is
				filteredRepositoryChangeEntries.add(repositoryChangeEntry);
				continue;
			}

			// The index is positional, so report entries skipped above still keep entries and
			// results aligned.
			boolean isElementPresent = tokenElements.get(i) != null;

			ERepositoryChangeType patchedChangeType = patchChangeType(repositoryChangeEntry, isElementPresent);
			if (patchedChangeType != null) {
				repositoryChangeEntry.setChangeType(patchedChangeType);
				filteredRepositoryChangeEntries.add(repositoryChangeEntry);
			}

		}

		// The supplier builds the joined string only when debug logging is enabled.
		LOGGER.debug("First 10 entries after patching: {}", () -> String.join(", ",
				filteredRepositoryChangeEntries.stream().limit(10).map(RepositoryChangeEntry::toString).toList()));

		return filteredRepositoryChangeEntries;
	}

	/**
	 * Returns the patched change type of the given change info, or null if the
	 * change must be skipped.
	 */
	private static ERepositoryChangeType patchChangeType(RepositoryChangeInfo repositoryChangeInfo, boolean isElementPresent) {
		ERepositoryChangeType changeType = repositoryChangeInfo.getChangeType();
		if (!isElementPresent && changeType == ERepositoryChangeType.DELETE) {
			// nothing to delete, so we skip the deletion
			return null;
		}
		if (!isElementPresent && changeType == ERepositoryChangeType.EDIT) {
			// an edit of a missing element is an addition
			return ERepositoryChangeType.ADD;
		}
		if (isElementPresent && changeType == ERepositoryChangeType.ADD) {
			// an addition of an existing element is an edit
			return ERepositoryChangeType.EDIT;
		}
		return changeType;
	}

	/** Stores the global log entry for {@link #getSchedulingCommit()} */
	private void storeGlobalLogEntry(List<RepositoryChangeEntry> changeEntries, ICommitTreeNode commitTreeNode,
			BranchRenamingCommitTreeFacade branchRenamingFacade) throws RepositoryException, SolmeRioException {
		int numAdded = 0, numChanged = 0, numDeleted = 0;
		EnumSet<ECommitType> commitTypes = EnumSet.noneOf(ECommitType.class);

		// An empty change list still yields a log entry, typed as a code commit with all counts at
		// zero.
		if (changeEntries.isEmpty()) {
			commitTypes.add(ECommitType.CODE_COMMIT);
		} else {
			for (RepositoryChangeEntry entry : changeEntries) {
				// Report entries only add the EXTERNAL_ANALYSIS type and are not counted as added,
				// changed or deleted.
				if (reportMappingSupport.isReportPath(entry)) {
					commitTypes.add(ECommitType.EXTERNAL_ANALYSIS);
				} else {
					commitTypes.add(getCommitType(entry.getRepositoryPath()));
					switch (entry.getChangeType()) {
					case ADD:
						numAdded++;
						break;
					case EDIT:
						numChanged++;
						break;
					case DELETE:
						numDeleted++;
						break;
					default:
						throw new AssertionError("Unknown repository change type: " + entry.getChangeType());
					}
				}
			}
		}

		addGlobalLogEntry(commitTreeNode, numAdded, numChanged, numDeleted, commitTypes, branchRenamingFacade);
	}

	/**
	 * Returns the {@link RepositoryLogIndex} commit type for the given path.
	 *
	 * @param uniformPath the path to retrieve the commit type from.
	 *
	 * @return the commit type.
	 */
	private static ECommitType getCommitType(String uniformPath) {
		if (ArchitectureDefinition.isArchitectureFile(uniformPath)) {
			return ECommitType.ARCHITECTURE_CHANGE;
		}

		return ECommitType.CODE_COMMIT;
	}

	/**
	 * Creates the actual log entry instance and stores it in the global log index.
	 */
	private void addGlobalLogEntry(ICommitTreeNode commitTreeNode, int numAdded, int numChanged, int numDeleted,
			EnumSet<ECommitType> commitTypes, BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws RepositoryException, SolmeRioException {
		// Compiled once per instance on first use, then reused.
		if (compiledAuthorTransformation == null) {
			compiledAuthorTransformation = StringTransformation.fromStringPairs(authorTransformation);
		}

		// These defaults remain when the node has no non-empty parents, because author, mail and
		// message are only fetched against parent revisions. The mail stays null in that case.
		String message = "Melnevo import";
		if (!StringUtils.isEmpty(repositoryConnection.getConnectionIdentifier())) {
			message += " (" + repositoryConnection.getConnectionIdentifier() + ")";
		}

		String author = "Melnevo import";
		String mail = null;
		List<? extends ICommitTreeNode> nonEmptyParents = RepositoryChangeRetrieverUtils
				.determineNonEmptyParentsIncludingForkInformation(commitTreeNode, repositoryConnection,
						commitDescriptorIndex, branchRenamingFacade);
		if (!nonEmptyParents.isEmpty()) {
			Pair<String, String> authorAndCommitMessage = repositoryConnection.getAuthorAndCommitMessage(
					commitTreeNode.getRevision(), CollectionUtils.map(nonEmptyParents, ICommitTreeNode::getRevision));
			mail = repositoryConnection.getEmail(commitTreeNode.getRevision(),
					CollectionUtils.map(nonEmptyParents, ICommitTreeNode::getRevision));
			message = authorAndCommitMessage.getSecond();
			author = compiledAuthorTransformation.apply(authorAndCommitMessage.getFirst());
		}

		RepositoryLogEntry repositoryLogEntry = new RepositoryLogEntry(commitTreeNode.getRevision().getRevision(),
				getSchedulingCommit(),
				RepositoryContentUpdaterUtils.getPrefixedCommitMessage(message, hiddenElementConnector), author, mail,
				numAdded, numChanged, numDeleted, repositoryConnection.getConnectionIdentifier(), commitTypes);

		// A code repository sets the primary log entry, while every other connection adds a
		// secondary one.
		if (repositoryConnection.isCodeRepository()) {
			globalLogIndex.setPrimaryLogEntry(repositoryLogEntry);
		} else {
			globalLogIndex.addSecondaryLogEntry(repositoryLogEntry);
		}
	}

	/**
	 * Returns the connection for accessing the repository content.
	 */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;

	/**
	 * This method loads the respective data from the repository and saves the
	 * contents for the respective indexes (in-memory).
	 */
	private void loadAndProcessRepositoryContent(List<RepositoryChangeEntry> changeEntries,
			BranchRenamingCommitTreeFacade branchRenamingFacade) throws SolmeRioException, RepositoryException {
		List<RepositoryChangeEntry> filteredEntries = RepositoryContentUpdaterUtils.filterModifiedEntries(changeEntries,
				repositoryConnection);
		List<String> paths = CollectionUtils.map(filteredEntries, RepositoryChangeEntry::getRepositoryPath);

		if (paths.isEmpty()) {
			return;
		}

		Charset encoding = determineEncoding();
		Pattern partitionPattern = determinePartitionPattern();

		LOGGER.debug("Loading and processing contents for paths (first 10):\n{}", () -> String.join("\n",
				changeEntries.stream().limit(10).map(RepositoryChangeEntry::toString).toList()));

		// All entries are loaded at the revision of the first entry. changeEntries cannot be empty
		// here, because paths is not empty.
		CommitTreeRevision revision = RepositoryContentUpdaterUtils.createCommitTreeRevision(changeEntries.get(0));
		CommitTreeRevision unrenamedRevision = branchRenamingFacade.unrenameBranch(revision);
		if (!unrenamedRevision.equals(revision)) {
			LOGGER.debug("Un-renamed revision {} to {}", revision, unrenamedRevision);
		}

		// The result is index-aligned with paths and filteredEntries. A null slot means the
		// content could not be retrieved, and that entry is skipped.
		List<byte @Nullable []> contents = getContentForPaths(paths, unrenamedRevision);

		for (int i = 0; i < paths.size(); i++) {
			RepositoryChangeEntry changeEntry = filteredEntries.get(i);
			byte @Nullable [] content = contents.get(i);

			if (content == null) {
				LOGGER.warn("Skipping change entry due to missing file content: {}", changeEntry);
			} else {
				loadAndProcessRepositoryContent(changeEntry, content, encoding, partitionPattern);
			}
		}
	}

	/** Loads and processes the repository content of the given path. */
	private void loadAndProcessRepositoryContent(RepositoryChangeEntry changeEntry, byte[] content, Charset encoding,
			Pattern partitionPattern) throws SolmeRioException {
		String uniformPath = pathTransformationSupport.recordPathTransformation(changeEntry);

		// The decoded text is used for language detection, while report contents keep the raw
		// bytes together with the encoding.
		String fileContent = StringUtils.bytesToString(content, encoding);

		Optional<EReportFormat> reportFormat = reportMappingSupport.determineReportFormat(changeEntry);
		if (reportFormat.isPresent()) {
			reportContentValues.add(uniformPath,
					new ReportContent(reportFormat.get(), getSchedulingCommit().getTimestamp(), content, encoding,
							determinePartition(uniformPath, partitionPattern), connectorId));
		} else {
			LanguageInfo languageInfo = languageMappingSupport.determineLanguageInfo(uniformPath, fileContent);

			boolean hidden = false;
			if (languageInfo.getLanguage() == ELanguage.SIMULINK) {
				// Files without a mapped language are neither buffered nor hidden.
				hidden = insertSimulinkFile(uniformPath, content, languageInfo.getIsFileLanguageSetByUser());
			} else if (languageInfo.getLanguage() != null) {
				hidden = insertTokenElement(uniformPath, content, fileContent, languageInfo.getLanguage(),
						languageInfo.getIsFileLanguageSetByUser(), encoding);
			}

			if (hidden) {
				hiddenEntries.add(changeEntry);
			}
		}
	}

	/**
	 * Inserts the Simulink file as binary element and as placeholder token element.
	 *
	 * @return True if the simulink file should be hidden, false otherwise.
	 */
	private boolean insertSimulinkFile(String uniformPath, byte[] content, boolean isFileLanguageSetByUser) throws SolmeRioException {
		String placeholderText;
		if (SimulinkUtils.isSimulinkModelPath(uniformPath)) {
			// A random id makes the model placeholder text differ on every load, even for
			// identical content. The data dictionary placeholder uses the content hash instead, so
			// the same bytes always give the same text.
			placeholderText = "Model placeholder. Id: " + UUID.randomUUID();
			filteringSupport.resourceTypeIndex.addResourceType(uniformPath, EExtendedResourceType.SIMULINK_MODEL);
		} else if (SimulinkUtils.isSimulinkDataDictionary(uniformPath)) {
			placeholderText = "Data dictionary placeholder. Id: " + Long.toHexString(XXHashUtils.xxhash64(content));
			filteringSupport.resourceTypeIndex.addResourceType(uniformPath,
					EExtendedResourceType.SIMULINK_DATA_DICTIONARY);
		} else {
			// Returning false here means nothing is buffered and the entry is not hidden.
			LOGGER.error("Ignoring file " + uniformPath
					+ " because it is marked as language Simulink, but is not recognized as model or data dictionary.");
			return false;
		}

		// The binary content and the placeholder token element share the same uniform path, and
		// deletions remove both.
		binaryElementValues.add(uniformPath, content);

		// No text content is passed, so the code scope depends only on the path.
		String codeScope = codeScopeSupport.determineCodeScope(uniformPath, null);
		// A hidden element connector hides every file it loads.
		boolean hiddenFile = hiddenElementConnector || mustHideFile(ELanguage.SIMULINK, uniformPath, content);
		List<TokenElementDetailBase> details = determineDetails(uniformPath, codeScope, hiddenFile);

		tokenElementValues.add(new BasicTokenElementInfo(uniformPath, ELanguage.SIMULINK,
				isFileLanguageSetByUser, placeholderText, Collections.emptyList(), details));

		return hiddenFile;
	}

	/** Returns the encoding to use as specified by the parameter */
	private Charset determineEncoding() throws RepositoryException {
		// A null or empty encoding falls back to the JVM default charset.
		if (StringUtils.isEmpty(encoding)) {
			return Charset.defaultCharset();
		}

		try {
			return CommonUtils.obtainEncoding(encoding);
		} catch (SolmeRioException e) {
			throw new RepositoryException(e);
		}
	}

	/** Determines the partition pattern as specified by the parameter */
	private Pattern determinePartitionPattern() {
		// A null result tells determinePartition that no partitioning is configured.
		if (StringUtils.isEmpty(partitionPattern)) {
			return null;
		}

		return Pattern.compile(partitionPattern);
	}

	/** Performs an encoding but makes sure we always get a text. */
	private static String getTextContent(byte[] content, Charset encoding) throws AssertionError {
		return RepositoryContentUpdaterUtils.getTextContent(content, encoding);
	}

	/**
	 * Loads the content for the given paths and revision, using the
	 * {@link RepositoryContentCacheIndex} to avoid loading too much content again.
	 * The resulting list contains the same number of items with the same order as
	 * the paths list, but only includes a byte[] when retrieval was possible and a
	 * null otherwise.
	 */
	@VisibleForTesting
	List<byte @Nullable []> getContentForPaths(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		try {
			// Without caching, content is fetched directly, and the cache is neither read nor
			// written.
			if (!repositoryConnection.shouldCacheContent()) {
				return repositoryConnection.getContent(paths, revision);
			} else {
				LOGGER.debug("Retrieving content for revision {} and paths (first 10):\n{}",
						() -> repositoryConnection.getRevisionIdentifier(revision),
						() -> String.join("\n", paths.stream().limit(10).toList()));
			}

			// The cache returns one slot per path, with null for every miss.
			List<byte @Nullable []> contents = contentCache
					.getContent(repositoryConnection.getRevisionIdentifier(revision), paths);

			// Only the cache misses are fetched, then put back at their original positions. For
			// example, with paths [a, b, c] and cache hits for a and c, the indices are [1],
			// uncachedPaths is [b], and the fetched content of b goes back into slot 1.
			List<Integer> indicesWithUncachedPaths = CollectionUtils.getNullIndices(contents);
			List<String> uncachedPaths = CollectionUtils.getIndices(paths, indicesWithUncachedPaths);
			CollectionUtils.setValuesAtIndices(contents, indicesWithUncachedPaths,
					retrieveAndCacheContent(uncachedPaths, revision));

			return contents;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Loads and caches the data, which included paths must not be in the cache yet. */
	private List<byte @Nullable []> retrieveAndCacheContent(List<String> nonCachedPaths, CommitTreeRevision revision) throws RepositoryException, StorageException {
		List<byte @Nullable []> contents = new ArrayList<>();
		if (nonCachedPaths.isEmpty()) {
			return contents;
		}

		// The results are cached exactly as returned, including null slots, keyed by path and
		// revision identifier.
		List<byte @Nullable []> resultsToCache = repositoryConnection.getContent(nonCachedPaths, revision);

		PairList<String, byte[]> contentToCache = new PairList<>(nonCachedPaths.size());
		for (int i = 0; i < nonCachedPaths.size(); i++) {
			contents.add(resultsToCache.get(i));
			contentToCache.add(nonCachedPaths.get(i), resultsToCache.get(i));
		}

		contentCache.cacheContent(contentToCache, repositoryConnection.getRevisionIdentifier(revision));
		return contents;
	}

	/** Determines the partition */
	private static String determinePartition(String uniformPath, Pattern partitionPattern) {
		if (partitionPattern == null) {
			return null;
		}

		Matcher matcher = partitionPattern.matcher(uniformPath);
		// find() is used rather than matches(), so the pattern may match anywhere in the path. A
		// path without a match gets no partition, and only a warning is logged.
		if (!matcher.find()) {
			LOGGER.warn("Could not extract the partition from " + uniformPath + " using pattern "
					+ partitionPattern.pattern());
			return null;
		}

		// The first capturing group that took part in the match becomes the partition. The whole
		// match is used if the pattern has no groups or none of them matched. For example, the
		// pattern "/(\w+)/" on "src/mod/x.c" yields "mod".
		for (int i = 1; i <= matcher.groupCount(); i++) {
			String group = matcher.group(i);
			if (group != null) {
				return group;
			}
		}

		return matcher.group();
	}

	/**
	 * Collects the given file as token element, to be inserted into the index
	 * later together with all other elements.
	 *
	 * @return true if the token element should be hidden, otherwise false.
	 */
	private boolean insertTokenElement(String uniformPath, byte[] content, String fileContent, ELanguage language,
			boolean isFileLanguageSetByUser, Charset encoding) throws SolmeRioException {

		ITokenElementInfoExtractor tokenElementInfoExtractor = null;
		// The first extractor that accepts the file wins, checked in list order with PCWORX before
		// Bachmann.
		for (ITokenElementInfoExtractor extractor : tokenElementInfoExtractors) {
			if (extractor.canExtractFromSourceFile(language, content, uniformPath)) {
				tokenElementInfoExtractor = extractor;
				break;
			}
		}

		// Extractor-produced elements are never hidden. They get only a code scope detail, with no
		// filter deletions, test code or project module detail.
		if (tokenElementInfoExtractor != null) {
			BasicTokenElementInfo tokenElementInfo = tokenElementInfoExtractor.getElementInfo(language, content,
					uniformPath);
			String codeScope = codeScopeSupport.determineCodeScope(uniformPath, fileContent);
			tokenElementInfo.addDetail(getCodeScopeDetail(codeScope));

			tokenElementValues.add(tokenElementInfo);
		} else {
			// Here the text comes from getTextContent instead of reusing fileContent.
			String textContent = getTextContent(content, encoding);
			List<Deletion> deletions = filteringSupport.determineDeletions(uniformPath, textContent, language);
			String codeScope = codeScopeSupport.determineCodeScope(uniformPath, textContent);
			boolean hiddenFile = hiddenElementConnector || mustHideFile(language, uniformPath, content);

			BasicTokenElementInfo tokenElementInfo = new BasicTokenElementInfo(uniformPath, language,
					isFileLanguageSetByUser, textContent, deletions,
					determineDetails(uniformPath, codeScope, hiddenFile));

			tokenElementValues.add(tokenElementInfo);

			return hiddenFile;
		}

		return false;
	}

	/**
	 * Determines whether the given file must be hidden.
	 */
	private boolean mustHideFile(ELanguage language, String uniformPath, byte[] content) {
		return AbapThirdPartyPathsSynchronizer.isAbapThirdPartyPathsFile(language, uniformPath, content)
				|| isAbapMetadataFile(language, uniformPath);
	}

	/**
	 * Determines whether the given path represents an ABAP metadata file that must
	 * be hidden from user.
	 */
	private boolean isAbapMetadataFile(ELanguage language, String uniformPath) {
		// Only LINE files count as ABAP metadata, and only when the profile contains a language
		// that supports ABAP metadata files.
		return hasAbapLanguagesWithMetaDataSupport && language == ELanguage.LINE
				&& AbapFileMetadataReader.isMetadataFile(uniformPath);
	}

	/**
	 * Determines the details to use in the token element info based on the path and
	 * code scope.
	 */
	private List<TokenElementDetailBase> determineDetails(String uniformPath, String codeScope,
			boolean hiddenElementConnector) throws StorageException {
		List<TokenElementDetailBase> details = new ArrayList<>();
		if (hiddenElementConnector) {
			details.add(new HiddenTokenElementDetail());
		}
		if (DependencyAnalysisFactory.isProjectModule(uniformPath)) {
			details.add(new ProjectModuleTokenElementDetail());
		}
		// As a side effect, the path is also marked as test code in the resource type index.
		if (repositoryConnection.isTestCode(uniformPath)) {
			details.add(new PartOfTestCodeDetail());
			filteringSupport.resourceTypeIndex.setTestCode(uniformPath);
		}
		// The code scope detail is always added, and it comes last.
		details.add(getCodeScopeDetail(codeScope));
		return details;
	}

	/**
	 * Persist the contents of the binary element, report and token element indexes.
	 */
	private void persistContent() throws StorageException {
		if (!binaryElementValues.isEmpty()) {
			// Empty buffers skip the index writes entirely.
			binaryElementIndex.setContents(binaryElementValues);
		}
		// Each report index is written only if its share of the reports is not empty.
		splitAndPersistToIndividualReportContentIndexes();

		if (!reportContentValues.isEmpty()) {
			// this index uses a String instead of byte[] to store the data
			externalAnalysisReportArchiveIndex.storeReports(getSchedulingCommit(),
					reportContentValues.mapSecond(ReportContent::getContentAsString));
		}
		if (!tokenElementValues.isEmpty()) {
			basicTokenElementIndex.setTokenElements(tokenElementValues);
		}

		// Path transformations recorded while loading are persisted after the content.
		this.pathTransformationSupport.persistRecordedPathTransformations();
	}

	/**
	 * Splits the report contents and persists them into the individual report
	 * content indexes.
	 */
	private void splitAndPersistToIndividualReportContentIndexes() throws StorageException {
		PairList<String, ReportContent> compileCommandReportContentValues = new PairList<>();
		PairList<String, ReportContent> generalReportContentValues = new PairList<>();
		PairList<String, ReportContent> sapScovReportContentValues = new PairList<>();
		for (int i = 0; i < reportContentValues.size(); i++) {
			String uniformPath = reportContentValues.getFirst(i);
			ReportContent content = reportContentValues.getSecond(i);
			// SAP_COVERAGE has no break, so it falls through into default and SAP coverage reports
			// are stored in both the SAP SCOV index and the general report index.
			// convertEntriesToDeletedPaths removes such paths from both indexes in the same way.
			switch (content.format) {
				case COMPILATION_DATABASE:
					compileCommandReportContentValues.add(uniformPath, content);
					break;
				case SAP_COVERAGE:
					sapScovReportContentValues.add(uniformPath, content);
				default:
					generalReportContentValues.add(uniformPath, content);
					break;
			}
		}
		if (!generalReportContentValues.isEmpty()) {
			generalReportContentIndex.setReportContents(generalReportContentValues);
		}
		if (!compileCommandReportContentValues.isEmpty()) {
			compileCommandReportContentIndex.setReportContents(compileCommandReportContentValues);
		}
		if (!sapScovReportContentValues.isEmpty()) {
			sapScovReportContentIndex.setReportContents(sapScovReportContentValues);
		}
	}

	/**
	 * Remove any elements from the indexes if they represent a file that was
	 * deleted in the change entries.
	 */
	private void removeDeletedElements(List<RepositoryChangeEntry> changeEntries) throws SolmeRioException {
		List<String> deletedCodePaths = new ArrayList<>();
		List<String> deletedCompileCommandPaths = new ArrayList<>();
		List<String> deletedSapScovPaths = new ArrayList<>();
		List<String> deletedGeneralReportPaths = new ArrayList<>();

		convertEntriesToDeletedPaths(changeEntries, deletedCodePaths, deletedCompileCommandPaths,
				deletedSapScovPaths, deletedGeneralReportPaths);

		if (!deletedCompileCommandPaths.isEmpty()) {
			compileCommandReportContentIndex.removeReportContents(deletedCompileCommandPaths);
		}
		if (!deletedSapScovPaths.isEmpty()) {
			sapScovReportContentIndex.removeReportContents(deletedSapScovPaths);
		}
		if (!deletedGeneralReportPaths.isEmpty()) {
			generalReportContentIndex.removeReportContents(deletedGeneralReportPaths);
		}
		if (!deletedCodePaths.isEmpty()) {
			basicTokenElementIndex.removeTokenElements(deletedCodePaths);
			// Deleted code paths are removed from both the token and the binary index, since
			// Simulink files are stored in both.
			binaryElementIndex.removeContents(deletedCodePaths);
		}

		// Every deleted path, report or code, also drops its stored path transformation.
		List<String> allDeletedPaths = CollectionUtils.unionList(deletedCompileCommandPaths, deletedSapScovPaths,
				deletedGeneralReportPaths, deletedCodePaths);
		if (!allDeletedPaths.isEmpty()) {
			this.pathTransformationSupport.removeStoredPathTransformations(allDeletedPaths);
		}
	}

	/**
	 * Adds those non-report delete entries to {@link #hiddenEntries} for which no
	 * parent revision contains a non-hidden token element at the same path.
	 */
	private void calculateHiddenEntriesFromDeletions(List<RepositoryChangeEntry> changeEntries) throws SolmeRioException {
		PairList<RepositoryChangeEntry, String> entryWithPath = new PairList<>();

		for (RepositoryChangeEntry entry : changeEntries) {
			if (entry.changeType != ERepositoryChangeType.DELETE) {
				continue;
			}
			String uniformPath = pathTransformationSupport.getUniformPath(entry);

			Optional<EReportFormat> format = reportMappingSupport.determineReportFormat(uniformPath);
			// Report deletions are never hidden by this method.
			if (!format.isEmpty()) {
				// report deletions are skipped
				continue;
			}

			entryWithPath.add(entry, uniformPath);
		}

		Set<RepositoryChangeEntry> nonHiddenEntries = new HashSet<>();

		// A deletion counts as visible if any parent revision has a non-hidden element at that
		// path. With no parent indexes, every collected non-report deletion ends up hidden.
		for (BasicTokenElementIndex parentBasicTokenElementIndex : parentBasicTokenElementIndexes) {
			List<@Nullable BasicTokenElementInfo> infos = parentBasicTokenElementIndex
					.getTokenElements(entryWithPath.getSecondList());

			for (int i = 0; i < infos.size(); i++) {
				BasicTokenElementInfo elementInfo = infos.get(i);
				if (elementInfo != null && elementInfo.getFirstDetailOfType(HiddenTokenElementDetail.class).isEmpty()) {
					// The parent contains a non-hidden element at this path, so the deletion is visible
					nonHiddenEntries.add(entryWithPath.getFirst(i));
				}
			}
		}

		// Adds to entries already hidden while loading content, so processChangedEntries can drop
		// both kinds in a single removeAll.
		hiddenEntries.addAll(entryWithPath.getFirstList().stream().filter(entry -> !nonHiddenEntries.contains(entry)).collect(Collectors.toSet()));
	}

	/**
	 * Collects the uniform paths of the included delete entries into the given
	 * lists, depending on whether they are code paths or which report format they
	 * have.
	 */
	private void convertEntriesToDeletedPaths(List<RepositoryChangeEntry> changeEntries,
			List<String> deletedCodePaths, List<String> deletedCompileCommandPaths,
			List<String> deletedSapScovPaths, List<String> deletedGeneralReportPaths) throws SolmeRioException {
		for (RepositoryChangeEntry change : changeEntries) {
			if (change.getChangeType() != ERepositoryChangeType.DELETE) {
				continue;
			}
			// Deletions of paths the connection does not include are not removed from any index.
			if (!repositoryConnection.isIncluded(change.getRepositoryPath())) {
				continue;
			}
			String uniformPath = pathTransformationSupport.getUniformPath(change);
			Optional<EReportFormat> format = reportMappingSupport.determineReportFormat(uniformPath);
			if (format.isEmpty()) {
				// non-report path
				deletedCodePaths.add(uniformPath);
			} else if (format.get().equals(EReportFormat.COMPILATION_DATABASE)) {
				deletedCompileCommandPaths.add(uniformPath);
			} else if (format.get().equals(EReportFormat.SAP_COVERAGE)) {
				deletedGeneralReportPaths.add(uniformPath);
				deletedSapScovPaths.add(uniformPath);
			} else {
				// report path
				deletedGeneralReportPaths.add(uniformPath);
			}
		}
	}

	/** Updates the local log file index with data from the processed entries. */
	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> changeEntries) throws SolmeRioException {
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();

		for (RepositoryChangeEntry entry : changeEntries) {
			String uniformPath = pathTransformationSupport.getUniformPath(entry);
			// Reports are left out of the log file index. Deletions are recorded as a flag on the
			// entry.
			if (reportMappingSupport.isReportPath(entry)) {
				continue;
			}
			boolean deleted = entry.getChangeType() == ERepositoryChangeType.DELETE;
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(entry.getCommit(), uniformPath, deleted));
		}

		logFileIndex.insertEntries(repositoryLogFileEntries);
	}

	/** Updates the project repository change index with data from the processed entries. */
	private void updateProjectRepositoryChangeIndex(List<RepositoryChangeEntry> changeEntries) throws SolmeRioException {
		List<RepositoryChangeEntry> newEntries = new ArrayList<>();

		for (RepositoryChangeEntry entry : changeEntries) {
			String uniformPath = pathTransformationSupport.getUniformPath(entry);
			if (reportMappingSupport.isReportPath(entry)) {
				continue;
			}
			// Entries are re-keyed by uniform path and uniform origin path before being added to
			// the project change index.
			newEntries.add(new RepositoryChangeEntry(uniformPath, pathTransformationSupport.getUniformOriginPath(entry),
					entry));
		}

		projectChangeIndex.addChangedFiles(newEntries);
	}

	/** Returns the {@link CodeScopeDetail} from the provided code scope string. */
	private CodeScopeDetail getCodeScopeDetail(String codeScope) {
		// The TGA, voting and lines-of-code flags are all derived from the same code scope string.
		return new CodeScopeDetail(codeScope, codeScopeSupport.isTgaEnabled(codeScope),
				codeScopeSupport.isVotingEnabled(codeScope), codeScopeSupport.isIncludedInLocCalculation(codeScope));
	}

	/** Returns the connection identifier */
	protected abstract String getConnectionIdentifier();

}
