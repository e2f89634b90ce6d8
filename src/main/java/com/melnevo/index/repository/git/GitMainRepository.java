package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * The local copy of a Git repository: a bare clone in the server's data folder (one per repository URL), whose
 * branches (and, for code review platforms, change refs) mirror those of the repository after each fetch.
 */
public class GitMainRepository implements AutoCloseable {

	/** The refs of the branches. */
	private static final String BRANCH_REF_PREFIX = Constants.R_HEADS;

	/** The refs of the changes of a code review platform, analyzed as branches with their full ref name. */
	public static final String CHANGE_REF_PREFIX = "refs/changes/";

	/** Locks of the clone folders, so only one fetch at a time writes a clone. */
	private static final Map<String, Object> CLONE_LOCKS = new ConcurrentHashMap<>();

	/** The folder holding the clones (set by the server to a folder in its data folder). */
	private static File repositoriesDirectory = new File(FileSystemUtils.getTmpDir(), "git-repositories");

	/** The clone. */
	private final Repository repository;

	/** Constructor. */
	private GitMainRepository(Repository repository) {
		this.repository = repository;
	}

	/** Sets the folder holding the clones. */
	public static void setRepositoriesDirectory(File directory) {
		repositoriesDirectory = directory;
	}

	/**
	 * Opens the clone of the repository at the URL (a local path, <code>file://</code> or HTTP(S) URL), creating it
	 * if needed, and fetches the repository's branches (and change refs if asked) if asked or newly created.
	 */
	public static GitMainRepository open(String url, @Nullable CredentialsProvider credentials, boolean withChangeRefs,
			boolean fetch) throws RepositoryException {
		File directory = new File(repositoriesDirectory, DigestUtils.sha1Hex(url));
		synchronized (CLONE_LOCKS.computeIfAbsent(directory.getAbsolutePath(), path -> new Object())) {
			try {
				boolean created = !new File(directory, Constants.HEAD).isFile();
				if (created) {
					Git.init().setBare(true).setDirectory(directory).call().close();
				}
				Repository repository = new FileRepositoryBuilder().setGitDir(directory).build();
				if (created || fetch) {
					List<RefSpec> refSpecs = new ArrayList<>(List.of(new RefSpec("+refs/heads/*:refs/heads/*")));
					if (withChangeRefs) {
						refSpecs.add(new RefSpec("+" + CHANGE_REF_PREFIX + "*:" + CHANGE_REF_PREFIX + "*"));
					}
					try (Git git = new Git(repository)) {
						git.fetch().setRemote(url).setRefSpecs(refSpecs).setRemoveDeletedRefs(true)
								.setCredentialsProvider(credentials).call();
					} catch (GitAPIException | RuntimeException e) {
						repository.close();
						throw new RepositoryException("Could not fetch " + url + ": " + e.getMessage(), e);
					}
				}
				return new GitMainRepository(repository);
			} catch (IOException | GitAPIException e) {
				throw new RepositoryException("Could not open the clone of " + url + ": " + e.getMessage(), e);
			}
		}
	}

	/** Returns the branches (and change refs) with their head commits (branch name, commit name). */
	public Map<String, String> getBranchHeads() throws RepositoryException {
		Map<String, String> heads = new HashMap<>();
		try {
			for (Ref ref : repository.getRefDatabase().getRefs()) {
				if (ref.getName().startsWith(BRANCH_REF_PREFIX)) {
					heads.put(ref.getName().substring(BRANCH_REF_PREFIX.length()), ref.getObjectId().getName());
				} else if (ref.getName().startsWith(CHANGE_REF_PREFIX)) {
					heads.put(ref.getName(), ref.getObjectId().getName());
				}
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not read the branches: " + e.getMessage(), e);
		}
		return heads;
	}

	/** Returns all commits of the branches, parents before their children. */
	public List<RevCommit> getAllCommits() throws RepositoryException {
		List<RevCommit> commits = new ArrayList<>();
		try (RevWalk walk = new RevWalk(repository)) {
			for (String head : getBranchHeads().values()) {
				walk.markStart(walk.parseCommit(ObjectId.fromString(head)));
			}
			walk.sort(RevSort.TOPO);
			walk.sort(RevSort.REVERSE, true);
			walk.forEach(commits::add);
		} catch (IOException e) {
			throw new RepositoryException("Could not read the commits: " + e.getMessage(), e);
		}
		return commits;
	}

	/** Returns the commit with the name, or null if the repository has none such. */
	public @Nullable RevCommit getCommit(String name) throws RepositoryException {
		try (RevWalk walk = new RevWalk(repository)) {
			ObjectId id = repository.resolve(name);
			return id == null ? null : walk.parseCommit(id);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Returns the files of the commit below the path prefix (empty for all files, else ending in a slash), by their
	 * paths relative to the prefix, with the ids of their contents.
	 */
	public Map<String, ObjectId> listFiles(String commitName, String pathPrefix) throws RepositoryException {
		Map<String, ObjectId> files = new HashMap<>();
		try (TreeWalk walk = new TreeWalk(repository)) {
			walk.addTree(requireCommit(commitName).getTree());
			walk.setRecursive(true);
			while (walk.next()) {
				if (walk.getPathString().startsWith(pathPrefix)) {
					files.put(walk.getPathString().substring(pathPrefix.length()), walk.getObjectId(0));
				}
			}
		} catch (IOException e) {
			throw new RepositoryException("Could not list the files of " + commitName + ": " + e.getMessage(), e);
		}
		return files;
	}

	/** Returns the content of the file at the path in the commit, or null if it has none such. */
	public byte @Nullable [] readContent(String commitName, String path) throws RepositoryException {
		try (TreeWalk walk = TreeWalk.forPath(repository, path, requireCommit(commitName).getTree())) {
			if (walk == null) {
				return null;
			}
			return repository.open(walk.getObjectId(0)).getBytes();
		} catch (IOException e) {
			throw new RepositoryException("Could not read " + path + " at " + commitName + ": " + e.getMessage(), e);
		}
	}

	/** Returns the commit with the name, failing if there is none such. */
	private RevCommit requireCommit(String name) throws RepositoryException {
		RevCommit commit = getCommit(name);
		if (commit == null) {
			throw new RepositoryException("Unknown commit " + name + " in " + repository.getDirectory());
		}
		return commit;
	}

	@Override
	public void close() {
		repository.close();
	}
}
