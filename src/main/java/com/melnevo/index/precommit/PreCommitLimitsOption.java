package com.melnevo.index.precommit;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The limits of pre-commit uploads per user. */
@Option(id = PreCommitLimitsOption.OPTION_ID, name = PreCommitLimitsOption.OPTION_NAME, multiOption = false, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 1000)
@IndexValueClass(containedInBackup = true)
public class PreCommitLimitsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "precommit.limit.options";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "Pre-Commit Limits";

	/** The maximum number of files of an upload. */
	@JsonProperty("fileCount")
	@OptionFieldDescription(name = "Maximum number of files", description = "The maximum number of files per pre-commit upload.")
	public int fileCount = 200;

	/** The maximum size of a file (e.g. 1MB). */
	@JsonProperty("fileSize")
	@OptionFieldDescription(name = "Maximum file size", description = "The maximum size of an uploaded file, e.g. 1MB.")
	public String fileSize = "1MB";

	/** The minimum time between two uploads of a user to a project, in seconds. */
	@JsonProperty("timeLimit")
	@OptionFieldDescription(name = "Time limit (seconds)", description = "The minimum time in seconds between two uploads of a user to a project.")
	public int timeLimit = 0;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration config) {
		return null;
	}
}
