/*
 * Exposes a base directory, whose sub-directories each hold the full source tree of one commit, as
 * a repository. The commit map is built on first use by getCommits and then shared by every other
 * method. expandCommitTreeNodes links each commit to the previous commit on its branch plus its
 * extra parents, and adds those not yet in the tree. Change sets are computed by listing the files
 * of both revisions and comparing their bytes. All file access resolves paths under the commit's
 * directory plus the optional path suffix.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Connection to a directory with one sub-directory per commit ({@link MultiVersionFileSystemCommit}). Each
 * sub-directory holds the complete source tree of its commit; a commit's parents are the previous commit of its
 * branch and the additional parents named in the directory name.
 */
public class MultiVersionFileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The directory holding the commit directories. */
	private final File baseDirectory;

	/** The commits found in the directory, by revision (filled on first use). */
	private Map<String, MultiVersionFileSystemCommit> commitsByRevision;

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters,
			File baseDirectory) {
		super(baseParameters);
		this.baseDirectory = baseDirectory;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return "Multi-version file system: " + baseDirectory.getAbsolutePath();
	}

	/** Returns the commits in the base directory by revision. */
	private Map<String, MultiVersionFileSystemCommit> getCommits() throws RepositoryException {
		// The map is built only once, so commit directories created after the first call are never
		// seen by this connection.
		if (commitsByRevision == null) {
			// Only sub-directories count, and plain files in the base directory are ignored;
			// listFiles returns null when the base directory is missing or unreadable.
			File[] directories = baseDirectory.listFiles(File::isDirectory);
			if (directories == null) {
				throw new RepositoryException("Directory does not exist: " + baseDirectory);
			}
			// Keyed by revision, so if two directories yield the same revision, the one listed
			// later replaces the earlier.
			commitsByRevision = new HashMap<>();
			for (File directory : directories) {
				MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(directory.getName(),
						getDefaultBranchName());
				commitsByRevision.put(commit.getRevision(), commit);
			}
		}
		return commitsByRevision;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		// Copied into a list because the map values cannot be sorted; the loop below relies on the
		// commits' natural order.
		List<MultiVersionFileSystemCommit> commits = new ArrayList<>(getCommits().values());
		// Parents are older than their children, so they are added first.
		Collections.sort(commits);
		// While walking the sorted list, holds for each branch the most recent commit already
		// visited, which becomes the next commit's first parent.
		Map<String, MultiVersionFileSystemCommit> latestCommitByBranch = new HashMap<>();
		boolean performedActualWork = false;
		for (MultiVersionFileSystemCommit commit : commits) {
			// A skipped commit is never put into latestCommitByBranch, so the next included commit
			// of its branch links to an earlier included one instead.
			if (!isBranchNameIncludedOrDefaultBranch(commit.getBranchName())) {
				continue;
			}
			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			// put returns the replaced value, so a branch's first commit gets no parent from this
			// step.
			MultiVersionFileSystemCommit previousOnBranch = latestCommitByBranch.put(commit.getBranchName(), commit);
			if (previousOnBranch != null) {
				parentRevisions.add(toCommitTreeRevision(previousOnBranch));
			}
			// Extra parents are referenced by a revision string built from branch and timestamp,
			// e.g. branch "feature" with timestamp 1000 gives "feature:1000".
			for (int i = 0; i < commit.getAdditionalParentCommits().size(); i++) {
				String parentBranch = commit.getAdditionalParentCommits().getFirst(i);
				long parentTimestamp = commit.getAdditionalParentCommits().getSecond(i);
				parentRevisions.add(new CommitTreeRevision(parentBranch + ":" + parentTimestamp, parentBranch));
			}

			CommitTreeRevision revision = toCommitTreeRevision(commit);
			// Only nodes missing from the tree are added; calling this again on the same tree adds
			// nothing and reports no actual work.
			if (commitTree.getNodeByRevision(revision) == null) {
				commitTree.addNode(revision, commit.getTimestamp(), parentRevisions, LOGGER::warn);
				performedActualWork = true;
			}
		}
		// Every commit is listed in one pass, so the tree is reported as fully expanded after the
		// first call.
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(performedActualWork)
				.build();
	}

	/** Returns the revision of the commit in the commit tree. */
	private static CommitTreeRevision toCommitTreeRevision(MultiVersionFileSystemCommit commit) {
		return new CommitTreeRevision(commit.getRevision(), commit.getBranchName());
	}

	/** Returns the directory of the given revision. */
	private Path getDirectory(CommitTreeRevision revision) throws RepositoryException {
		// An unknown revision raises an exception instead of returning null, so callers never get
		// a missing directory from here.
		MultiVersionFileSystemCommit commit = getCommits().get(revision.getRevision());
		if (commit == null) {
			throw new RepositoryException("No directory for revision " + revision + " in " + baseDirectory);
		}
		Path directory = new File(baseDirectory, commit.getDirectoryName()).toPath();
		String pathSuffix = baseParameters.getPathSuffix();
		// With no suffix, the commit directory itself is the root; with suffix "src" the root
		// becomes <base>/<commit dir>/src.
		if (pathSuffix == null || pathSuffix.isEmpty()) {
			return directory;
		}
		return directory.resolve(pathSuffix);
	}

	/** Returns the paths of all files of the given revision. */
	private Set<String> listFiles(CommitTreeRevision revision) throws RepositoryException {
		Path root = getDirectory(revision);
		Set<String> paths = new TreeSet<>();
		// A root that does not exist (e.g. the suffix is absent in this commit) yields no files,
		// so every file of the other revision shows up as added or deleted.
		if (!Files.isDirectory(root)) {
			return paths;
		}
		try (Stream<Path> files = Files.walk(root)) {
			// Paths are relative to the root with normalized separators, which makes paths of
			// different commits comparable; the TreeSet keeps them sorted.
			files.filter(Files::isRegularFile)
					.forEach(file -> paths.add(FileSystemUtils.normalizeSeparators(root.relativize(file).toString())));
		} catch (IOException e) {
			throw new RepositoryException("Could not read directory " + root + ": " + e.getMessage(), e);
		}
		return paths;
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision currentRevision, CommitTreeRevision previousRevision)
			throws RepositoryException {
		// Like all callers, the revision comes first and the one it is compared with (its ancestor) second.
		MultiVersionFileSystemCommit commit = getCommits().get(currentRevision.getRevision());
		// Timestamp and message come from the current commit; the author is always the same
		// constant.
		RepositoryChangeSet changeSet = new RepositoryChangeSet(currentRevision.getRevision(),
				currentRevision.getBranchName(), commit.getTimestamp(), MELNEVO_COMMIT_AUTHOR,
				commit.getCommitMessage(), getCodePatternSupport(), 0);
		// Each current path is removed from this set as it is visited, so whatever remains are
		// deletions. Example: previous {a, b}, current {b, c} gives ADD c, EDIT b only if its
		// bytes differ, and DELETE a.
		Set<String> previousPaths = listFiles(previousRevision);
		for (String path : listFiles(currentRevision)) {
			if (!previousPaths.contains(path)) {
				changeSet.addChange(path, ERepositoryChangeType.ADD, null, null);
			} else if (!Arrays.equals(getContent(path, previousRevision), getContent(path, currentRevision))) {
				changeSet.addChange(path, ERepositoryChangeType.EDIT, null, null);
			}
			previousPaths.remove(path);
		}
		for (String path : previousPaths) {
			changeSet.addChange(path, ERepositoryChangeType.DELETE, null, null);
		}
		return changeSet;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		// listFiles returns a new set on each call, so filtering it in place does not affect other
		// callers.
		Set<String> paths = listFiles(revision);
		paths.removeIf(path -> !isIncluded(path));
		return paths;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		Path file = getDirectory(revision).resolve(path);
		// Paths that are not regular files yield null rather than an exception.
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try {
			return Files.readAllBytes(file);
		} catch (IOException e) {
			throw new RepositoryException("Could not read " + file + ": " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision last, List<CommitTreeRevision> whole)
			throws RepositoryException {
		// Only the message of the last revision is returned.
		return Pair.createPair(MELNEVO_COMMIT_AUTHOR, getCommits().get(last.getRevision()).getCommitMessage());
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail(CommitTreeRevision last, List<CommitTreeRevision> whole) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsSkipping() {
		// Each commit holds the complete source tree, so any two commits can be compared.
		return true;
	}
}
