package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.configuration.instance.ProjectBranchingConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.shared.RollbackLogMessage;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for periodic analysis steps that retrieve repository changes from a
 * given repository. This step is intended to be used as the source to other
 * steps in the update pipeline.
 *
 * The step uses {@link #createRepositoryConnection()} to access the repository
 * and build a result set of {@link RepositoryChangeEntry RepositoryChangeEntries}.
 *
 * The step stores the result set it created in the single-repositorychanges index.
 */
public abstract class RepositoryChangeRetrieverBase extends PeriodicAnalysisStepBase implements
        IPreAnnouncingAnalysisStep {

    /** Static logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Name of the parameter that marks this connector as a hidden element connector. */
    public static final String HIDDEN_ELEMENT_CONNECTOR_PARAMETER = "hidden-element-connector";

    /**
     * If left <code>false</code>, instruct the step to discard any commits not
     * affecting any files. This is especially relevant for GIT repositories,
     * which store repository history as a directed acyclic graph (See
     * {@link CommitTreeNode}).
     */
    public static final String KEEP_EMPTY_COMMITS_PARAMETER = "keep-empty-commits";

    /**
     * Rule that modifies the branch names of all changes in order to better match
     * local processing requirements.
     * <p>
     * For example, a GIT repository may return "refs/heads/master" as the branch
     * name, whereas the default within IndexService is "master". Such a
     * transformation can be achieved with this rule.
     */
    public static final String BRANCH_RENAME_PATTERN_PARAMETER = "branch-rename-pattern";

    /** Dummy path to use if no entries in repository. */
    public static final String EMPTY_CHANGES_DUMMY_PATH = "###empty###";

    /**
     * Keeps the stored repository change sets.
     */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "single-repositorychanges")
    private RepositoryChangeIndex localChangeIndex;

    /**
     * Index containing configured branch-infos and used to search for matching
     * commits.
     */
    @IndexAccess(value = EIndexAccessMode.READ_ONLY)
    protected CommitDescriptorIndex commitDescriptorIndex;

    /** The paged commit tree index, containing all not yet expanded/analyzed commit tree nodes. */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "commit-tree")
    private CommitTreeIndex commitTreeIndex;

    /** Index used for adjusting the timestamps of commit tree nodes. */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE)
    private TimestampAdjustmentIndex timestampAdjustmentIndex;

    /**
     * Index containing all code commits, i.e. all commits that are not empty and thus could possibly be analyzed. Will
     * be used to back-schedule external data for these code commits.
     */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE)
    private FirstCodeCommitIndex firstCodeCommitIndex;

    /** Stores all revisions encountered while processing commits. */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE)
    private RepositoryRevisionIndex revisionIndex;

    /** Meta-Index containing project specific configuration. */
    @IndexAccess(value = EIndexAccessMode.READ_ONLY)
    protected MetaIndex projectMetaIndex;

    /** The connection status of this step is written to this index during execution. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ProjectConnectorStatusIndex connectorStatusIndex;

    /** Revision and repository identifier pairs that were processed, with their commits. */
    private final PairList<RepositoryRevisionIndex.RevisionAndRepository, CommitDescriptor> seenRevisions = new PairList<>();

    /** List of {@link RepositoryChangeEntry RepositoryChangeEntries}. */
    private final List<RepositoryChangeEntry> changeEntriesToAdd = new ArrayList<>();

    /** Whether this connector is a hidden element connector. */
    @StepParameter(value = HIDDEN_ELEMENT_CONNECTOR_PARAMETER, optional = true)
    protected boolean hiddenElementConnector = false;

    /** Keep empty commits. */
    @StepParameter(value = KEEP_EMPTY_COMMITS_PARAMETER, optional = true)
    private boolean keepEmptyCommits = false;

    /** Pairs of "from"-strings to match and "to"-strings to replace with. */
    @StepParameter(value = BRANCH_RENAME_PATTERN_PARAMETER, optional = true)
    private final PairList<String, String> branchTransformationInput = new PairList<>();

    /** A facade to enable the persistence and usage of branch renames. */
    private BranchRenamingCommitTreeFacade branchRenamingFacade;

    /** The connection to the repository to retrieve new revisions from. */
    private IRepositoryConnection repositoryConnection;

    /** {@inheritDoc} */
    @Override
    public boolean shouldRescheduleOnError() {
        // Only runs that have a scheduling commit are rescheduled on error. Hints-only runs, where
        // it is null, are not.
        return getSchedulingCommit() != null;
    }

    /** {@inheritDoc} */
    @Override
    protected CommitDescriptor executeAndReturnCommitResult()
            throws StorageException, RepositoryNeedsRescheduleException {
        // Captured before the connection is created, because every failure path resets the commit
        // tree to this commit.
        CommitDescriptor originalInputCommit = getSchedulingCommit();
        LOGGER.debug("Scheduled with input commit " + getSchedulingCommit());

        try {
            repositoryConnection = createRepositoryConnection();
        } catch (RepositoryNeedsRescheduleException e) {
            // Rethrown unchanged so the job is rescheduled. The connector is not marked down and
            // the commit tree is not reset in this case.
            throw e;
        } catch (RepositoryException e) {
            LOGGER.error("Could not create repository connection: " + e.getMessage(), e);
            LOGGER.error(
                    "Repository connection not available (probably a problem during initialization). Resetting commit tree commit "
                            + originalInputCommit);
            // The down status is stored before the reset, so it is recorded even if the reset then
            // fails with a StorageException.
            storeConnectorDownStatus(e);
            return resetCommitTreeWithOutputCommit(originalInputCommit);
        }

        return retrieveAndReturnChanges(originalInputCommit);
    }

    /**
     * Retrieves {@link RepositoryChangeEntry RepositoryChangeEntries} from a new commit and returns a commit
     * descriptor. Said commit will be used to schedule the next job or step.
     */
    private CommitDescriptor retrieveAndReturnChanges(CommitDescriptor originalInputCommit)
            throws StorageException, RepositoryNeedsRescheduleException {
        // Marked INIT before any work starts. Rollback and unexpected-Throwable paths never
        // overwrite this, so the connector stays INIT after those outcomes.
        storeConnectorInitStatus();

        StringTransformation branchTransformation = prepareBranchTransformationPattern();

        CommitDescriptor outputCommit;
        try {
            branchRenamingFacade = new BranchRenamingCommitTreeFacade(branchTransformation, commitTreeIndex);
            boolean hintsOnly = isHintsOnly(originalInputCommit);
            outputCommit = findAndProcessNextCommitNode(hintsOnly);
            // The indexes are written only after the commit node was processed without an
            // exception. On any failure the collected revisions and entries are not stored.
            revisionIndex.addValues(seenRevisions);
            localChangeIndex.addChangedFiles(changeEntriesToAdd);
            // Status is set last, so a storage failure in the writes above leaves the INIT status
            // in place.
            setConnectorStatus();
            return outputCommit;
        } catch (RepositoryNeedsRollbackException e) {
            // The rollback exception is passed on so its rollback id is reused when the commit
            // tree is reset.
            return resetCommitTreeWithOutputCommit(originalInputCommit, e);
        } catch (RepositoryNeedsRescheduleException e) {
            // abort and reschedule
            throw e;
        } catch (RepositoryException e) {
            // some repository exception, report it and suppress the exception to allow downstream jobs to run
            LOGGER.error(e.getMessage(), e);

            storeConnectorDownStatus(e);

            // The exception is swallowed here and the method returns null or a rollback commit, so
            // downstream jobs still run.
            return resetCommitTreeWithOutputCommit(originalInputCommit);
        } catch (Throwable t) {
            // something unusual happened, reset commit (i.e. reschedule) and hope that next time it will work
            LOGGER.fatal("Had a fatal exception that might hint at a systematic bug. This job will be rescheduled, "
                    + "but might fail again!");
            LOGGER.error(t.getMessage(), t);
            // Catching Throwable also covers Errors. Every such failure resets the commit tree the
            // same way.
            return resetCommitTreeWithOutputCommit(originalInputCommit);
        } finally {
            try {
                // Runs on every outcome, including a rethrown reschedule exception. The connection
                // is non-null here because a failed creation already returned or threw earlier.
                repositoryConnection.close();
            } catch (RepositoryException e) {
                LOGGER.error("Error while closing repository connection: " + e.getMessage(), e);
            }
        }
    }

    /**
     * We consider this execution hints-only when no commit that should be scheduled is given. As this is passed to the repository
     * connection to expand the commit tree, this allows us to expand non-code repositories with or
     * without using this retriever as a source. This must be overwritten for non-code repositories to prevent initial expansion from
     * blocking jobs using this step as a source.
     */
    protected boolean isHintsOnly(CommitDescriptor originalInputCommit) {
        // A null scheduling commit makes the run hints-only. Subclasses may override this, and the
        // result controls whether a node is processed at all.
        return originalInputCommit == null;
    }

    /** Sets the connector status to healthy or to the first warning. */
    private void setConnectorStatus() throws StorageException {
        // Only the first logged error or warning becomes the status message. Any later ones are
        // not reported.
        List<LogEvent> errorsAndWarnings = MelnevoLogAppender.getErrorsAndWarnings();
        if (!errorsAndWarnings.isEmpty()) {
            storeConnectorWarningStatus(getConnectionIdentifier(),
                    errorsAndWarnings.get(0).getMessage().getFormattedMessage());
        } else {
            storeConnectorUpStatus();
        }
    }

    /** Stores a retriever error status for the connector that has the same name as this job. */
    protected void storeConnectorDownStatus(RepositoryException e) throws StorageException {
        storeConnectorDownStatus(getConnectionIdentifier(), "Error fetching new revisions: " + e.getMessage());
    }

    /** Stores a retriever error status for the given connector. */
    private void storeConnectorDownStatus(String connectionIdentifier, String errorMessage) throws StorageException {
        connectorStatusIndex.storeConnectorStatus(connectionIdentifier, ProjectConnectorStatus.EConnectorStatus.ERROR,
                errorMessage);
    }

    /**
     * Stores an init status for the connector that has the same name as this job to signify that this step has not finished
     * analysis.
     */
    private void storeConnectorInitStatus() throws StorageException {
        connectorStatusIndex.storeConnectorStatus(getConnectionIdentifier(),
                ProjectConnectorStatus.EConnectorStatus.INIT, "Analysis not finished.");
    }

    /**
     * Stores a healthy retriever status for the connector that has the same name as this job.
     */
    protected void storeConnectorUpStatus() throws StorageException {
        connectorStatusIndex.storeConnectorStatus(getConnectionIdentifier(),
                ProjectConnectorStatus.EConnectorStatus.HEALTHY, null);
    }

    /** Stores a retriever warning status for the given connector. */
    private void storeConnectorWarningStatus(String connectionIdentifier, String warningMessage)
            throws StorageException {
        connectorStatusIndex.storeConnectorStatus(connectionIdentifier,
                ProjectConnectorStatus.EConnectorStatus.WARNING, warningMessage);
    }

    /** Reads in the branch transformation patterns. */
    private StringTransformation prepareBranchTransformationPattern() {
        StringTransformation branchTransformation = new StringTransformation();
        // Pairs are added in their configured order. An invalid pair is logged and skipped, and
        // the remaining pairs are still applied.
        for (int i = 0; i < branchTransformationInput.size(); ++i) {
            try {
                branchTransformation.add(branchTransformationInput.getFirst(i), branchTransformationInput.getSecond(i));
            } catch (SolmeRioException e) {
                LOGGER.error("Skipping invalid branch transformation " + branchTransformationInput.getFirst(i) + " -> "
                        + branchTransformationInput.getSecond(i));
            }
        }
        return branchTransformation;
    }

    /**
     * Creates the repository connection for this retriever.
     */
    protected abstract IRepositoryConnection createRepositoryConnection()
            throws RepositoryException, StorageException;

    /**
     * @return the name of the repository connection created by {@link #createRepositoryConnection()}. This name is
     *         used to store the connection status of this job onto the {@link ProjectConnectorStatusIndex}.
     */
    protected abstract String getConnectionIdentifier();

    /** Reset the commit tree and return the rollback commit if necessary */
    private CommitDescriptor resetCommitTreeWithOutputCommit(CommitDescriptor originalInputCommit,
            RepositoryNeedsRollbackException... previousRollbackExceptions)
            throws StorageException {

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and adding a
        // rollback exception thrown by the reset below would fail with
        // UnsupportedOperationException.
        List<RepositoryNeedsRollbackException> allRollbackExceptions = new ArrayList<>(
                Arrays.asList(previousRollbackExceptions));

        try {
            // Earlier rollback exceptions supply the rollback id for the reset. When there are
            // none, a fresh random id is used.
            RepositoryChangeRetrieverUtils.resetCommitTree(originalInputCommit, commitTreeIndex,
                    extractRollbackId(allRollbackExceptions));
        } catch (RepositoryNeedsRollbackException e) {
            // A rollback requested by the reset itself joins the earlier ones, so a single
            // rollback commit covers all of them.
            allRollbackExceptions.add(e);
        }

        // Returning null means no commit is scheduled from this run.
        if (allRollbackExceptions.isEmpty()) {
            // nothing happened and no rollback is requested
            return null;
        }

        // someone threw rollback exceptions, which ultimately causes a rollback
        RollbackRequestedCommitDescriptor rollbackRequestCommit = RollbackRequestedCommitDescriptor
                .createForExceptions(allRollbackExceptions, branchRenamingFacade);

        LOGGER.warn(new RollbackLogMessage(rollbackRequestCommit.getRollbackReason(),
                rollbackRequestCommit.getRollbackId()));

        return rollbackRequestCommit;
    }

    /** Returns the rollback id and emits a warning if it clashes */
    private static UUID extractRollbackId(List<RepositoryNeedsRollbackException> rollbackExceptions) {
        // Collecting into a set merges equal ids, e.g. two exceptions carrying the same id count
        // as one and raise no clash warning.
        Set<UUID> rollbackIds = CollectionUtils.mapToSet(rollbackExceptions,
                RepositoryNeedsRollbackException::getRollbackId);

        if (rollbackIds.isEmpty()) {
            return UUID.randomUUID();
        }

        if (rollbackIds.size() > 1) {
            LOGGER.warn("Clashing rollback IDs: " + StringUtils.concat(rollbackIds, ", "));
        }

        // When ids clash, any one of them is chosen. Set iteration order decides which, so the
        // choice is not stable.
        return rollbackIds.stream().findAny().get();
    }

    /**
     * Retrieves the next commit tree node, expands the commit tree and stores commits in the commit tree index. Stores file
     * changes of commit tree node and returns scheduling information when "hintsOnly" is activated, otherwise returns the
     * commit that will be used to schedule the next job or step.
     */
    private RichCommitDescriptor findAndProcessNextCommitNode(boolean hintsOnly)
            throws RepositoryException, StorageException {
        // Done before the pending forced expansion is checked below.
        if (hintsOnly) {
            branchRenamingFacade.resetLastExpandedTimestamp();
        }

        ICommitTreeNodeAdjuster commitTreeNodeAdjuster = getCommitTreeNodeAdjuster();

        if (branchRenamingFacade.isForceExpansionPending()) {
            // A forced expansion is followed by timestamp adjustment over all raw nodes and then
            // persisted, in this order, so the stored tree already holds adjusted timestamps.
            RepositoryChangeRetrieverUtils.expandCommitTree(branchRenamingFacade,
                    repositoryConnection::expandCommitTree);
            commitTreeNodeAdjuster.adjustTimestamps(branchRenamingFacade.getAllRawNodes());
            branchRenamingFacade.persist();
        }

        if (hintsOnly) {
            // Hints-only runs return here, without extracting or processing any commit node.
            return createHintsOnlyCommitResult();
        }

        CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(branchRenamingFacade,
                getSchedulingCommit(), repositoryConnection::expandCommitTree, commitTreeNodeAdjuster,
                repositoryConnection.getPollingIntervalSeconds());
        // A null node means there is nothing to process in this run.
        if (commitTreeNode == null) {
            // no changes but still return the proper end revision as hints
            return createHintsOnlyCommitResult();
        }

        // A false result means the commit was empty and discarded. It then gets no result commit
        // of its own.
        if (processAndStoreCommit(commitTreeNode)) {
            RichCommitDescriptor resultCommit = RepositoryChangeRetrieverUtils
                    .extractResultCommitAndPersist(commitTreeNode, branchRenamingFacade, commitTreeNodeAdjuster,
                            buildSkipOracle(), repositoryConnection::expandCommitTree,
                            repositoryConnection.getPollingIntervalSeconds());
            // External data triggers are flagged only when the code commit index reports that the
            // insertion happened.
            if (firstCodeCommitIndex.insertCodeCommit(resultCommit)) {
                resultCommit.setScheduleExternalDataTriggers(true);
            }
            return resultCommit;
        }

        // the commit was detected as empty, so we only create scheduling hints based on the further expanded
        // commit tree, without returning the empty commit itself
        RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(branchRenamingFacade, null,
                commitTree -> repositoryConnection.expandCommitTree(commitTree), commitTreeNodeAdjuster,
                repositoryConnection.getPollingIntervalSeconds());

        return createHintsOnlyCommitResult();
    }

    /**
     * For code repositories the commit tree is adjusted so that it is stored in a timely order, to support commit tree
     * traversal. For non-code the timestamp is not adjusted as it provides additional information.
     */
    private ICommitTreeNodeAdjuster getCommitTreeNodeAdjuster() {
        // Code repositories get all commits adjusted. Non-code repositories keep their original
        // timestamps, which carry meaning about repository states.
        if (repositoryConnection.isCodeRepository()) {
            return new AdjustAllCommits(timestampAdjustmentIndex);
        }

        // non-code repositories don't change history order and instead are used to provide information about the
        // repository states at a point in time, i.e. the timestamp of a commit provides additional information
        return new AdjustAllCommitsToOriginalTimestamp(timestampAdjustmentIndex);
    }

    /** Creates a hints-only result from the schedulable commits of the commit tree, without crawling nodes. */
    private RichCommitDescriptor createHintsOnlyCommitResult() throws StorageException {
        List<CommitDescriptor> schedulingHints = new ArrayList<>();
        List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
        // Extracting updates the facade, which is why it is persisted right after.
        branchRenamingFacade.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements,
                buildSkipOracle());
        branchRenamingFacade.persist();

        // Null when neither hints nor pre-announcements exist, so no hints-only descriptor with
        // empty lists is created.
        if (schedulingHints.isEmpty() && schedulingPreAnnouncements.isEmpty()) {
            return null;
        }

        return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
    }

    /** Predicate provider to skip older commits, if a branching configuration is present. */
    private Predicate<CommitTreeNode> buildSkipOracle() throws StorageException {
        ProjectBranchingConfiguration branchingConfiguration = projectMetaIndex
                .getValue(ProjectBranchingConfiguration.class);
        if (branchingConfiguration == null) {
            // Without a branching configuration no commit is skipped.
            return x -> false;
        }

        /* Cache the head revision of the default branch */
        CommitTree commitTree = commitTreeIndex.loadTree();
        String defaultBranchHeadRevision = commitTree.getLatestContainedRevisionForBranch(
                commitDescriptorIndex.getDefaultBranchName()).orElse(null);

        return node -> {
            // The adjusted timestamp takes precedence and the original one is only the fallback,
            // so skipping follows the same time order the adjuster establishes.
            long timestamp = node.getAdjustedTimestamp().orElse(
                    node.getOriginalTimestamp());
            // The head of the default branch is never skipped, even when it is older than its
            // branch's start timestamp. If the default branch has no contained revision, the
            // cached value is null and this comparison never matches.
            if (node.getRevision().getRevision().equals(defaultBranchHeadRevision)) {
                return false;
            }

            Optional<ProjectBranchingConfiguration.BranchConfiguration> configuration = branchingConfiguration
                    .getBranchConfiguration(node.getBranchName());
            // Branches without their own configuration get a start of 0, so they are effectively
            // never skipped. With a start of 1000, a node at 999 is skipped and a node at 1000 is
            // kept.
            long startTimestamp = configuration
                    .map(ProjectBranchingConfiguration.BranchConfiguration::getStartTimestamp).orElse(0L);
            return timestamp < startTimestamp;
        };
    }

    /**
     * Processes a given {@link CommitTreeNode} by calculating the change set between its {@link CommitTreeNode#getRevision()}
     * and that of its parents. The nodes parents along with their forked branches are derived by
     * {@link RepositoryChangeRetrieverUtils#determineNonEmptyParentsIncludingForkInformation(CommitTreeNode, IRepositoryConnection, CommitDescriptorIndex, BranchRenamingCommitTreeFacade)}.
     *
     * If the {@link RepositoryChangeSet} is not empty or can be kept as empty the resulting entries are added to
     * {@link #changeEntriesToAdd}.
     *
     * @return true if the commit had changes or is kept as empty commit, false otherwise
     */
    private boolean processAndStoreCommit(CommitTreeNode commitTreeNode) throws RepositoryException, StorageException {
        // The revision is recorded before the changes are determined, so empty commits also end up
        // in the seen revisions.
        addToSeenRevisions(commitTreeNode);

        List<? extends ICommitTreeNode> nonEmptyParents = RepositoryChangeRetrieverUtils
                .determineNonEmptyParentsIncludingForkInformation(commitTreeNode, repositoryConnection,
                        commitDescriptorIndex, branchRenamingFacade);

        boolean hadChanges;
        // A node without non-empty parents is treated as a root and fully crawled. It counts as
        // changed even if the crawl finds no paths, because a dummy entry is added.
        if (nonEmptyParents.isEmpty()) {
            crawlRootCommit(commitTreeNode);
            hadChanges = true;
        } else {
            // Only the first non-empty parent is used to compute the change set.
            hadChanges = processChanges(commitTreeNode, nonEmptyParents.get(0));
        }

        if (hadChanges) {
            commitTreeNode.setProcessed();
        } else {
            commitTreeNode.setEmpty();
        }
        return hadChanges;
    }

    /**
     * Analyzes all changes for the given single parent.
     *
     * @return boolean, which is True if changes were detected and stored and false otherwise
     */
    private boolean processChanges(CommitTreeNode commitTreeNode, ICommitTreeNode firstNonEmptyParent)
            throws RepositoryException {
        CommitTreeRevision revision = commitTreeNode.getRevision();

        LOGGER.info("Scanning for changes at revision " + revision + " in "
                + repositoryConnection.getLocationDescription());

        RepositoryChangeSet changeSet = RepositoryChangeRetrieverUtils.determineChangeSet(commitTreeNode,
                firstNonEmptyParent, branchRenamingFacade, repositoryConnection);

        // A null change set is always discarded, whatever the keep setting. An empty one is kept
        // only if shouldKeepEmptyCommit allows it.
        if (changeSet == null || (changeSet.isEmpty() && !shouldKeepEmptyCommit(commitTreeNode))) {
            return false;
        }

        // getAsLong() throws NoSuchElementException when no adjusted timestamp is set, so nodes
        // reaching this point must already carry an adjusted timestamp.
        CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(), commitTreeNode
                .getAdjustedTimestamp().getAsLong());
        changeSet.setCommit(commit);

        List<RepositoryChangeEntry> entries = new ArrayList<>();
        for (String path : changeSet.getChangePaths()) {
            RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);
            // Origin commits get their branch renamed, so they use the same local branch names as
            // the commit. Entries without an origin commit are left unchanged.
            if (changeInfo.getOriginCommit() != null) {
                changeInfo = new RepositoryChangeInfo(changeInfo.getOriginPath(), new CommitDescriptor(
                        branchRenamingFacade.renameBranch(changeInfo.getOriginCommit().getBranchName()),
                        changeInfo.getOriginCommit().getTimestamp()), changeInfo.getChangeType());
            }

            RepositoryChangeEntry entry = new RepositoryChangeEntry(path, revision.getRevision(), commit, changeInfo);

            entries.add(entry);
        }
        // A kept empty change set still yields one dummy entry.
        ensureEntriesNotEmptyAndAdd(revision, commit, entries);
        return true;
    }

    /**
     * Handles full crawls. Performs a full crawl of the given revision for root nodes (see
     * {@link RepositoryChangeRetrieverUtils#determineNonEmptyParentsIncludingForkInformation(CommitTreeNode, IRepositoryConnection, CommitDescriptorIndex, BranchRenamingCommitTreeFacade)}).
     * For each file a {@link RepositoryChangeEntry} with change type ADD, its containing commit and no origin
     * commit is created.
     */
    private void crawlRootCommit(CommitTreeNode commitTreeNode) throws RepositoryException {
        CommitTreeRevision revision = commitTreeNode.getRevision();
        LOGGER.info("Performing full crawl on revision " + revision + " in repository "
                + repositoryConnection.getConnectionIdentifier());
        // Same precondition as for changed commits: an adjusted timestamp must be present.
        CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(), commitTreeNode.getAdjustedTimestamp()
                .getAsLong());

        // We need to unrename the branch as most repository connectors run on it
        Set<String> paths = repositoryConnection.crawl(branchRenamingFacade.unrenameBranch(commitTreeNode));

        // Collecting into a set drops equal entries, and the resulting list has no defined order.
        Set<RepositoryChangeEntry> entries = paths.stream()
                .map(path -> new RepositoryChangeEntry(path, revision.getRevision(), ERepositoryChangeType.ADD, commit,
                        null, null))
        .collect(Collectors.toSet());

        ensureEntriesNotEmptyAndAdd(revision, commit, new ArrayList<>(entries));
    }

    /** Whether an empty commit should be kept instead of being discarded. */
    private boolean shouldKeepEmptyCommit(CommitTreeNode commitTreeNode) {
        // Empty commits are kept when configured, or when the node has a parent on another branch.
        return keepEmptyCommits || commitTreeNode.hasParentOnOtherBranch();
    }

    /** Creates an empty {@link RepositoryChangeEntry} for the given entries iff they are empty, and adds them to the {@link #changeEntriesToAdd}. */
    private void ensureEntriesNotEmptyAndAdd(CommitTreeRevision revision, CommitDescriptor commit, List<RepositoryChangeEntry> entries) {
        if (entries.isEmpty()) {
            // The dummy path gives every stored commit at least one entry in the change index.
            entries.add(new RepositoryChangeEntry(EMPTY_CHANGES_DUMMY_PATH, revision
                    .getRevision(), ERepositoryChangeType.ADD, commit));
        }
        changeEntriesToAdd.addAll(entries);
    }

    /**
     * Adds the revision, commit descriptor and repository identifier to the seen revisions.
     */
    private void addToSeenRevisions(CommitTreeNode commitTreeNode) {
        String revision = commitTreeNode.getRevision().getRevision();
        String repositoryIdentifier = repositoryConnection.getConnectionIdentifier();
        // The adjusted commit descriptor is stored, not the original one, so the revision maps to
        // the adjusted timestamp.
        CommitDescriptor adjustedCommit = commitTreeNode.getAdjustedCommitDescriptor();

        seenRevisions.add(new RepositoryRevisionIndex.RevisionAndRepository(revision, repositoryIdentifier),
                adjustedCommit);
    }
}
