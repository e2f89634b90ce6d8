package org.solmerio.engine.index.repository.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connection to a directory of the local file system. Each time the files of the directory differ from those of the
 * newest commit, a new commit on the default branch is added, whose revision is its timestamp. The state of the files
 * at each commit is remembered in the {@link FileSystemCacheIndex}, so the changes between two commits are the
 * differences of their states. Contents are always read from the directory.
 */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** The directory holding the files. */
	private final File baseDirectory;

	/** The timestamp of a new commit, i.e. the time the connection was created. */
	private final long timestamp;

	/** The branching layer of the file system cache. */
	private final IBranchingLayer fileSystemCacheBranchingLayer;

	/** Whether the elements of this connection are hidden. */
	private final boolean hiddenElementConnector;

	/** The server options (for the file system access whitelist). */
	private final ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	public FileSystemRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters, File baseDirectory,
			long timestamp, IBranchingLayer fileSystemCacheBranchingLayer, boolean hiddenElementConnector,
			ServerOptionIndex serverOptionIndex) {
		super(baseParameters);
		this.baseDirectory = baseDirectory;
		this.timestamp = timestamp;
		this.fileSystemCacheBranchingLayer = fileSystemCacheBranchingLayer;
		this.hiddenElementConnector = hiddenElementConnector;
		this.serverOptionIndex = serverOptionIndex;
	}

	/** Returns the directory the (relative) paths refer to: the base directory with the path suffix. */
	private File getRootDirectory() {
		String pathSuffix = baseParameters.getPathSuffix();
		if (StringUtils.isEmpty(pathSuffix)) {
			return baseDirectory;
		}
		return new File(baseDirectory, pathSuffix);
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		if (hiddenElementConnector) {
			return "File system (hidden elements): " + getRootDirectory().getAbsolutePath();
		}
		return "File system: " + getRootDirectory().getAbsolutePath();
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		validateAccess();
		String branchName = getDefaultBranchName();
		Map<String, String> currentFingerprints = readFingerprintsFromDirectory();

		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(branchName);
		long commitTimestamp = timestamp;
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		if (latestRevision.isPresent()) {
			CommitTreeRevision parentRevision = new CommitTreeRevision(latestRevision.get(), branchName);
			if (readFingerprints(parentRevision).equals(currentFingerprints)) {
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false)
						.build();
			}
			// Commits of a branch must be strictly ordered in time.
			commitTimestamp = Math.max(commitTimestamp, getTimestamp(parentRevision) + 1);
			parentRevisions.add(parentRevision);
		}

		writeFingerprints(branchName, commitTimestamp, currentFingerprints);
		commitTree.addNode(new CommitTreeRevision(Long.toString(commitTimestamp), branchName), commitTimestamp,
				parentRevisions, CCSMAssert::fail);
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true).build();
	}

	/** Checks that the server's file system access settings allow reading the directory. */
	private void validateAccess() throws RepositoryException {
		try {
			FileSystemAccessOption.getOption(serverOptionIndex).validateRepositoryAccess(baseDirectory.toPath());
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Cannot access " + baseDirectory + ": " + e.getMessage(), e);
		}
	}

	/** Returns the timestamp of the given revision (the revision is the timestamp). */
	private static long getTimestamp(CommitTreeRevision revision) {
		return Long.parseLong(revision.getRevision());
	}

	/** Returns the fingerprints of all files in the directory, by their paths relative to the root directory. */
	private Map<String, String> readFingerprintsFromDirectory() throws RepositoryException {
		Path root = getRootDirectory().toPath();
		if (!Files.isDirectory(root)) {
			throw new RepositoryException("Directory does not exist: " + root);
		}
		Map<String, String> fingerprints = new HashMap<>();
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				String path = FileSystemUtils.normalizeSeparators(root.relativize(file).toString());
				fingerprints.put(path, Files.getLastModifiedTime(file).toMillis() + ":" + Files.size(file));
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not read directory " + root + ": " + e.getMessage(), e);
		}
		return fingerprints;
	}

	/** Reads the fingerprints of the files at the given revision from the cache. */
	private Map<String, String> readFingerprints(CommitTreeRevision revision) throws RepositoryException {
		try {
			return new FileSystemCacheIndex(fileSystemCacheBranchingLayer.openStore(
					HistoryAccessOption.readTimestamp(revision.getBranchName(), getTimestamp(revision))))
							.getFileFingerprints();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Writes the fingerprints of the files of a new commit to the cache. */
	private void writeFingerprints(String branchName, long commitTimestamp, Map<String, String> fingerprints)
			throws RepositoryException {
		try {
			new FileSystemCacheIndex(fileSystemCacheBranchingLayer
					.openStore(HistoryAccessOption.readHeadWriteTimestamp(branchName, commitTimestamp)))
							.setFileFingerprints(fingerprints);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision currentRevision, CommitTreeRevision previousRevision)
			throws RepositoryException {
		// Like all callers, the revision comes first and the one it is compared with (its ancestor) second.
		Map<String, String> previousFingerprints = readFingerprints(previousRevision);
		Map<String, String> currentFingerprints = readFingerprints(currentRevision);
		Pair<String, String> authorAndMessage = getAuthorAndCommitMessage(currentRevision,
				Collections.singletonList(previousRevision));
		RepositoryChangeSet changeSet = new RepositoryChangeSet(currentRevision.getRevision(),
				currentRevision.getBranchName(), getTimestamp(currentRevision), authorAndMessage.getFirst(),
				authorAndMessage.getSecond(), getCodePatternSupport(), 0);

		currentFingerprints.forEach((path, fingerprint) -> {
			String previousFingerprint = previousFingerprints.get(path);
			if (previousFingerprint == null) {
				changeSet.addChange(path, ERepositoryChangeType.ADD, null, null);
			} else if (!previousFingerprint.equals(fingerprint)) {
				changeSet.addChange(path, ERepositoryChangeType.EDIT, null, null);
			}
		});
		for (String path : previousFingerprints.keySet()) {
			if (!currentFingerprints.containsKey(path)) {
				changeSet.addChange(path, ERepositoryChangeType.DELETE, null, null);
			}
		}
		return changeSet;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		return new TreeSet<>(CollectionUtils.filter(readFingerprints(revision).keySet(), this::isIncluded));
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		File file = new File(getRootDirectory(), path);
		if (!file.isFile()) {
			return null;
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new RepositoryException("Could not read " + file + ": " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision last, List<CommitTreeRevision> whole) {
		return Pair.createPair(MELNEVO_COMMIT_AUTHOR, "State of " + getRootDirectory().getPath() + " at "
				+ DateTimeUtils.getUiFormattedDateString(getTimestamp(last)));
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail(CommitTreeRevision last, List<CommitTreeRevision> whole) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsSkipping() {
		// The changes between any two commits are the differences of their cached states.
		return true;
	}
}
