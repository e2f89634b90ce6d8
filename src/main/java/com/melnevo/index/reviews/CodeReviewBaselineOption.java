package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.DateOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Project option giving the baseline of code reviews: review statuses set at or before this time are ignored.
 */
@Option(id = CodeReviewBaselineOption.OPTION_ID, name = CodeReviewBaselineOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.CODE_REVIEW)
@IndexValueClass(containedInBackup = true)
public class CodeReviewBaselineOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Used as persistence key. */
	public static final String OPTION_ID = "code-review.baseline";

	/** The option name displayed to the user. */
	public static final String OPTION_NAME = "Code Review Baseline";

	/** The category of project options. */
	private static final String PROJECT_OPTION_CATEGORY = "<p>";

	/** The baseline in milliseconds since 1970 (0 for none). */
	@JsonProperty("baseline")
	@DateOption
	@OptionFieldDescription(name = "Review statuses set at or before this time (in milliseconds since 1970) are ignored.")
	public long baseline = 0;

	/** Validates that the baseline is not negative. */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		if (baseline < 0) {
			return "The baseline must not be negative!";
		}
		return null;
	}

	/** Returns the baseline of the project; 0 if the option is not set. */
	public static long getBaselineOption(ProjectOptionIndex projectOptionIndex) throws StorageException {
		CodeReviewBaselineOption option = ProjectOptionRegistry.getInstance().getOption(PROJECT_OPTION_CATEGORY,
				OPTION_ID, null, CodeReviewBaselineOption.class, projectOptionIndex);
		if (option == null) {
			return 0;
		}
		return option.baseline;
	}
}
