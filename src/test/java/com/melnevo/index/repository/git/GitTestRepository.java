package com.melnevo.index.repository.git;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/** Test helper: a Git repository in a folder of the test, with commits of files on branches. */
public class GitTestRepository implements AutoCloseable {

	private final Git git;

	private final File folder;

	/** Creates the repository in the folder, with the default branch "master". */
	public GitTestRepository(File folder) throws Exception {
		this.folder = folder;
		git = Git.init().setDirectory(folder).setInitialBranch("master").call();
	}

	/** Checks out the branch, creating it at the current commit if it does not exist. */
	public void checkout(String branch) throws Exception {
		boolean exists = git.getRepository().findRef("refs/heads/" + branch) != null;
		git.checkout().setName(branch).setCreateBranch(!exists).call();
	}

	/** Writes the file and commits it with the message at the given time (seconds since 1970). */
	public RevCommit commit(String path, String content, String message, long seconds) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		git.add().addFilepattern(path).call();
		PersonIdent author = new PersonIdent(new PersonIdent("Tester", "tester@example.com"),
				new java.util.Date(seconds * 1000));
		return git.commit().setMessage(message).setAuthor(author).setCommitter(author).call();
	}

	/** Returns the folder. */
	public File getFolder() {
		return folder;
	}

	@Override
	public void close() {
		git.close();
	}
}
