/*
 * Checks a pre-commit upload against server-wide limits read from the "precommit.limit.options"
 * server option. Three limits are checked: the number of added or modified files, the size of each
 * file, and a minimum interval between uploads per user and project. All violations are collected
 * as messages. The user's last upload time is updated only when none are found, so a rejected
 * upload does not restart the interval.
 */
package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.precommit.PreCommitUserInfoIndex;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class PreCommitLimitsChecker {

	/**
	 * Checks the pre-commit data uploaded by the given user for a given project against configured limits.
	 *
	 * @return All violated limits, if any.
	 */
	public static List<String> getLimitViolations(String currentUser, PublicProjectId project, PreCommitUploadData data,
			GlobalStorageSystem globalStorage) throws StorageException {
		List<String> violations = new ArrayList<>();
		ServerOptionIndex serverOptionIndex = globalStorage
				.openGlobalIndex(ServerOptionIndex.class);
		PreCommitLimitsOption limits = ServerOptionRegistry.getInstance()
				.getServerOption("precommit.limit.options",
						PreCommitLimitsOption.class, serverOptionIndex);

		// Count and size are checked before the time limit, and every check runs, so one call can
		// report several violations.
		checkFileCountLimit(violations, data, limits);
		checkFileSizeLimit(violations, data, limits);

		PreCommitUserInfoIndex userInfoIndex = globalStorage.openGlobalIndex(PreCommitUserInfoIndex.class);
		checkTimeLimit(violations, limits, currentUser, project, userInfoIndex);

		if (violations.isEmpty()) {
			// Recording the upload time only on success means a rejected attempt leaves the
			// previous timestamp in place.
			userInfoIndex.setLastUpload(currentUser, project, DateTimeUtils.now().toEpochMilli());
		}

		return violations;
	}

	private static void checkTimeLimit(List<String> violations, PreCommitLimitsOption limits, String currentUser,
			PublicProjectId project, PreCommitUserInfoIndex userInfoIndex) throws StorageException {
		OptionalLong lastPreCommit = userInfoIndex.getLastUpload(currentUser, project);
		Instant now = DateTimeUtils.now();
		Duration timeLimit = Duration.ofSeconds(limits.timeLimit);

		// An upload is rejected only if the previous one is strictly younger than the limit: with
		// a limit of 60 s, an upload 45 s after the last one fails and one exactly 60 s after
		// passes. The first upload for a user and project has no stored time and always passes.
		if (lastPreCommit.isPresent() && Duration.between(Instant.ofEpochMilli(lastPreCommit.getAsLong()), now)
				.compareTo(timeLimit) < 0) {
			violations.add("Pre-Commit is limited to use every " + limits.timeLimit + "s. You used it last time for "
					+ project + " at " + DateTimeUtils.getUiFormattedDateStringWithSeconds(lastPreCommit
					.getAsLong()));
		}
	}

	private static void checkFileSizeLimit(List<String> violations, PreCommitUploadData data,
			PreCommitLimitsOption limits) {
		// The configured size text is parsed to bytes. Each file is measured by the byte length of
		// its content in the platform default charset, and deleted files are not measured.
		long fileSizeInBytes = FileSystemUtils.parseDataSize(limits.fileSize);
		for (Map.Entry<String, String> file : data.getUniformPathToContentMap().entrySet()) {
			int size = file.getValue().getBytes().length;
			if (size > fileSizeInBytes) {
				// Dividing by 1000 gives the kB figure in the message, so a 2500-byte file is
				// reported as 2.5 kB.
				violations.add("File " + file.getKey() + " is with " + ((double) size / 1000) + " kB too large. " +
						"The maximum allowed filesize is " + limits.fileSize + ".");
			}
		}
	}

	private static void checkFileCountLimit(List<String> violations, PreCommitUploadData data,
			PreCommitLimitsOption limits) {
		// Only added or modified files count, and the check uses a strict greater-than, so exactly
		// fileCount files are allowed.
		int count = data.getUniformPathToContentMap().size();
		if (count > limits.fileCount) {
			violations.add("Too many files. This Pre-Commit contains " + count + " added or modified files, " +
					"but only " + limits.fileCount + " are allowed.");
		}
	}
}
