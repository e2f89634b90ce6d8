package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connection to a Git repository through its clone ({@link GitMainRepository}). Each expansion of the commit tree
 * fetches the repository, labels the new commits of the analyzed branches with their branch
 * ({@link PathBuildingBranchLabeler}) and adds them to the tree, parents first; a commit's revision is its name.
 */
public class GitRepositoryConnection extends RepositoryConnectionBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The URL of the repository. */
	private final String repositoryUrl;

	/** The credentials for fetching (null for none). */
	private final @Nullable CredentialsProvider credentials;

	/** Whether the change refs of a code review platform are analyzed as branches. */
	private final boolean withChangeRefs;

	/** The branch labels of the commits. */
	private final GitRepositoryInfoIndex gitInfoIndex;

	/** The server options (for the file system access of local repositories). */
	private final ServerOptionIndex serverOptionIndex;

	/** Receives the rollbacks of branches whose history was rewritten. */
	private final PostponedRollbackIndex postponedRollbackIndex;

	/** The branching layer of the branch pointers. */
	private final IBranchingLayer branchPointerLayer;

	/** The clone, opened on first use. */
	private @Nullable GitMainRepository mainRepository;

	/** Constructor. */
	public GitRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters, String repositoryUrl,
			@Nullable CredentialsProvider credentials, boolean withChangeRefs, GitRepositoryInfoIndex gitInfoIndex,
			ServerOptionIndex serverOptionIndex, PostponedRollbackIndex postponedRollbackIndex,
			IBranchingLayer branchPointerLayer) {
		super(baseParameters);
		this.repositoryUrl = repositoryUrl;
		this.credentials = credentials;
		this.withChangeRefs = withChangeRefs;
		this.gitInfoIndex = gitInfoIndex;
		this.serverOptionIndex = serverOptionIndex;
		this.postponedRollbackIndex = postponedRollbackIndex;
		this.branchPointerLayer = branchPointerLayer;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return "Git repository " + repositoryUrl;
	}

	/** Returns the clone of the repository, fetched when the connection first expands the commit tree. */
	public GitMainRepository getMainRepository() throws RepositoryException {
		return openMainRepository(false);
	}

	private GitMainRepository openMainRepository(boolean fetch) throws RepositoryException {
		if (mainRepository == null) {
			checkLocalAccess();
			mainRepository = GitMainRepository.open(repositoryUrl, credentials, withChangeRefs, fetch);
		}
		return mainRepository;
	}

	/** A local repository must lie in a folder the server's file system access option opens to connectors. */
	private void checkLocalAccess() throws RepositoryException {
		try {
			URIish uri = new URIish(repositoryUrl);
			if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
				FileSystemAccessOption.getOption(serverOptionIndex).validateRepositoryAccess(Path.of(uri.getPath()));
			}
		} catch (IOException | StorageException | java.net.URISyntaxException e) {
			throw new RepositoryException("Cannot access " + repositoryUrl + ": " + e.getMessage(), e);
		}
	}

	/** Returns the start of the analyzed history (milliseconds since 1970). */
	public long getStartTimestamp() throws RepositoryException {
		return Math.max(baseParameters.getMinimalStartTimestamp(),
				getTimestampForDateOrRevision(getStartDateOrRevision(), 0));
	}

	/** Orders branches for labeling: the default branch first, then by name. */
	public Comparator<String> getBranchPrioritizer() {
		return Comparator.comparing((String branch) -> !branch.equals(getDefaultBranchName()))
				.thenComparing(Comparator.naturalOrder());
	}

	/**
	 * Returns the commits of the analyzed history (not older than the start) that have no label yet, by name; the
	 * labeler labels among these.
	 */
	public Map<String, RevCommit> buildCommitGraph(Map<String, String> branchNamesByCommitName)
			throws RepositoryException {
		long start = getStartTimestamp();
		Map<String, RevCommit> graph = new HashMap<>();
		for (RevCommit commit : getMainRepository().getAllCommits()) {
			if (commit.getCommitTime() * 1000L >= start && !branchNamesByCommitName.containsKey(commit.getName())) {
				graph.put(commit.getName(), commit);
			}
		}
		return graph;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		GitMainRepository repository = openMainRepository(true);
		try {
			Map<String, String> labels = gitInfoIndex.getBranchNamesByCommitName();
			PathBuildingBranchLabeler labeler = new PathBuildingBranchLabeler(labels, Collections.emptyMap(),
					buildCommitGraph(labels), getBranchPrioritizer(), this::isBranchNameIncludedOrDefaultBranch,
					repository);
			Map<String, String> heads = labeler.extractBranchesWithHeadCommit();
			GitBranchPointerIndex pointers = new GitBranchPointerIndex(branchPointerLayer
					.openStore(HistoryAccessOption.readHeadWriteTimestamp(getDefaultBranchName(), DateTimeUtils.millisNow())));
			Map<String, String> previousHeads = pointers.getBranchHeads();
			if (heads.equals(previousHeads) && !commitTree.getAllNodes().isEmpty()) {
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false)
						.build();
			}

			Map<String, String> newLabels = labeler.labelNewCommits();
			gitInfoIndex.addBranchNames(newLabels);
			labels.putAll(newLabels);
			for (RevCommit commit : repository.getAllCommits()) {
				String branch = newLabels.get(commit.getName());
				if (branch == null) {
					continue;
				}
				List<CommitTreeRevision> parents = new ArrayList<>();
				for (RevCommit parent : commit.getParents()) {
					String parentBranch = labels.get(parent.getName());
					if (parentBranch != null) {
						parents.add(new CommitTreeRevision(parent.getName(), parentBranch));
					}
				}
				commitTree.addNode(new CommitTreeRevision(commit.getName(), branch), commit.getCommitTime() * 1000L,
						parents, LOGGER::warn);
			}
			postponeRollbacksOfRewrittenBranches(previousHeads, heads, labels);
			pointers.setBranchHeads(heads);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true).build();
	}

	/**
	 * A branch whose former head is no longer part of its history was rewritten (e.g. by a forced push): its
	 * analysis holds commits the repository no longer has, which a rollback to the former head would remove. Such
	 * rollbacks are postponed for manual inspection.
	 */
	private void postponeRollbacksOfRewrittenBranches(Map<String, String> previousHeads, Map<String, String> heads,
			Map<String, String> labels) throws RepositoryException, StorageException {
		Set<String> reachable = new TreeSet<>();
		getMainRepository().getAllCommits().forEach(commit -> reachable.add(commit.getName()));
		for (Map.Entry<String, String> previous : previousHeads.entrySet()) {
			String branch = previous.getKey();
			RevCommit formerHead = getMainRepository().getCommit(previous.getValue());
			if (heads.containsKey(branch) && !reachable.contains(previous.getValue()) && formerHead != null
					&& Objects.equals(labels.get(previous.getValue()), branch)) {
				postponedRollbackIndex.insertPostponedRollback(
						"Branch " + branch + " of " + repositoryUrl + " was rewritten; it no longer contains "
								+ previous.getValue(),
						List.of(new CommitDescriptor(branch, formerHead.getCommitTime() * 1000L)));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		RevCommit commit = getMainRepository().getCommit(revision);
		return commit == null ? Optional.empty() : Optional.of(commit.getCommitTime() * 1000L);
	}

	/** Returns the prefix of the analyzed paths within the repository (empty or ending in a slash). */
	private String getPathPrefix() {
		String suffix = StringUtils.stripPrefix(StringUtils.emptyIfNull(baseParameters.getPathSuffix()), "/");
		return suffix.isEmpty() ? "" : StringUtils.ensureEndsWith(suffix, "/");
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision currentRevision, CommitTreeRevision previousRevision)
			throws RepositoryException {
		// Like all callers, the revision comes first and the one it is compared with (its ancestor) second.
		Pair<String, String> authorAndMessage = getAuthorAndCommitMessage(currentRevision, List.of());
		RepositoryChangeSet changeSet = new RepositoryChangeSet(currentRevision.getRevision(),
				currentRevision.getBranchName(), getCommit(currentRevision).getCommitTime() * 1000L,
				authorAndMessage.getFirst(), authorAndMessage.getSecond(), getCodePatternSupport(), getStartTimestamp());
		Map<String, ObjectId> previousFiles = getMainRepository().listFiles(previousRevision.getRevision(),
				getPathPrefix());
		getMainRepository().listFiles(currentRevision.getRevision(), getPathPrefix()).forEach((path, content) -> {
			ObjectId previousContent = previousFiles.remove(path);
			if (previousContent == null) {
				changeSet.addChange(path, ERepositoryChangeType.ADD);
			} else if (!previousContent.equals(content)) {
				changeSet.addChange(path, ERepositoryChangeType.EDIT);
			}
		});
		previousFiles.keySet().forEach(path -> changeSet.addChange(path, ERepositoryChangeType.DELETE));
		return changeSet;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		Set<String> paths = new TreeSet<>(getMainRepository().listFiles(revision.getRevision(), getPathPrefix()).keySet());
		paths.removeIf(path -> !isIncluded(path));
		return paths;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		return getMainRepository().readContent(revision.getRevision(), getPathPrefix() + path);
	}

	private RevCommit getCommit(CommitTreeRevision revision) throws RepositoryException {
		RevCommit commit = getMainRepository().getCommit(revision.getRevision());
		if (commit == null) {
			throw new RepositoryException("Unknown commit " + revision + " in " + repositoryUrl);
		}
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision last, List<CommitTreeRevision> whole)
			throws RepositoryException {
		RevCommit commit = getCommit(last);
		return Pair.createPair(commit.getAuthorIdent().getName(), commit.getFullMessage());
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail(CommitTreeRevision last, List<CommitTreeRevision> whole) throws RepositoryException {
		return getCommit(last).getAuthorIdent().getEmailAddress();
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsSkipping() {
		// The files of any two commits can be compared.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		if (mainRepository != null) {
			mainRepository.close();
			mainRepository = null;
		}
	}
}
