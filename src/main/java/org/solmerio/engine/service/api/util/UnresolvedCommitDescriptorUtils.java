package org.solmerio.engine.service.api.util;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Parses commits given by clients (e.g. <code>master:1601637680000p1</code>)
 * and resolves them against the commits of a project.
 */
public class UnresolvedCommitDescriptorUtils {

	/** Token for the latest commit. */
	private static final String HEAD = "HEAD";

	/**
	 * The format of commits in service calls: an optional branch followed by a
	 * colon, a timestamp or "HEAD", and an optional parent offset such as "p1".
	 */
	public static final Pattern SERVICE_COMMIT_PATTERN = Pattern.compile("^(?:(.+):)?(HEAD|\\d+)(?:p(\\d+))?$");

	/**
	 * Parses a commit in the service call format. Returns <code>null</code> for
	 * a null or empty string.
	 * 
	 * @throws BadRequestException
	 *             if the string does not match {@link #SERVICE_COMMIT_PATTERN}.
	 */
	public static UnresolvedCommitDescriptor parseCommit(String commitString) {
		if (commitString == null || commitString.isEmpty()) {
			return null;
		}
		Matcher matcher = SERVICE_COMMIT_PATTERN.matcher(commitString);
		if (!matcher.matches()) {
			throw new BadRequestException("Invalid commit: " + commitString
					+ ". Expected [branch:]timestamp or [branch:]HEAD, optionally followed by p<parents>.");
		}
		String branchName = matcher.group(1);
		Long timestamp = null;
		if (!HEAD.equals(matcher.group(2))) {
			try {
				timestamp = Long.parseLong(matcher.group(2));
			} catch (NumberFormatException e) {
				throw new BadRequestException("Invalid timestamp in commit: " + commitString, e);
			}
		}
		int parentOffset = 0;
		if (matcher.group(3) != null) {
			try {
				parentOffset = Integer.parseInt(matcher.group(3));
			} catch (NumberFormatException e) {
				throw new BadRequestException("Invalid parent offset in commit: " + commitString, e);
			}
		}
		return new UnresolvedCommitDescriptor(branchName, timestamp, parentOffset);
	}

	/** Parses a commit in the service call format and resolves it. */
	public static CommitDescriptor parseAndResolveCommit(String commitString,
			SupplierWithException<CommitDescriptorIndex, StorageException> commitDescriptorIndexSupplier)
			throws StorageException {
		return resolve(parseCommit(commitString), commitDescriptorIndexSupplier);
	}

	/**
	 * Resolves the given commit: a missing branch becomes the default branch, a
	 * missing timestamp the latest commit, and the parent offset is followed
	 * along first parents. The index is only opened if needed. A
	 * <code>null</code> commit is the latest commit of the default branch.
	 */
	public static CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommit,
			SupplierWithException<CommitDescriptorIndex, StorageException> commitDescriptorIndexSupplier)
			throws StorageException {
		if (unresolvedCommit == null) {
			unresolvedCommit = new UnresolvedCommitDescriptor(null, null);
		}
		CommitDescriptorIndex commitDescriptorIndex = null;
		String branchName;
		if (unresolvedCommit.getBranchName().isPresent()) {
			branchName = unresolvedCommit.getBranchName().get();
		} else {
			commitDescriptorIndex = commitDescriptorIndexSupplier.get();
			branchName = commitDescriptorIndex.getDefaultBranchName();
		}
		CommitDescriptor commit = new CommitDescriptor(branchName,
				unresolvedCommit.getTimestamp().orElse(CommitDescriptor.HEAD_TIMESTAMP));
		if (unresolvedCommit.getParentOffset() > 0 && commitDescriptorIndex == null) {
			commitDescriptorIndex = commitDescriptorIndexSupplier.get();
		}
		for (int i = 0; i < unresolvedCommit.getParentOffset(); i++) {
			commit = resolveParent(commit, commitDescriptorIndex);
		}
		return commit;
	}

	/**
	 * Returns the first parent of the actual commit at or before the given
	 * commit.
	 * 
	 * @throws NotFoundException
	 *             if there is no such commit or it has no parent.
	 */
	public static CommitDescriptor resolveParent(CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		CommitDescriptor actualCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit, 0L)
				.orElseThrow(() -> new NotFoundException("No commit found at or before " + commit));
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(actualCommit);
		if (parentedCommit == null || parentedCommit.getFirstParentCommit() == null) {
			throw new NotFoundException("Commit " + actualCommit + " has no parent commit");
		}
		return parentedCommit.getFirstParentCommit();
	}
}
