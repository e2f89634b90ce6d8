package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Option to configure the age or life cycles limit of rollback-triggering updates on which we automatically acknowledge. */
@Option(id = RollbackLimitOption.OPTION_ID, name = RollbackLimitOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class RollbackLimitOption implements IOption {

	/** See {@link #getAgeThresholdHours(ServerOptionIndex)}. */
	private static final int DEFAULT_AGE_THRESHOLD_HOURS = 24 * 365;

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Used as persistence key. */
	public static final String OPTION_ID = "rollback.age-limit";

	/** The option name display to the user. */
	public static final String OPTION_NAME = "Automatic Rollback Age Limit";

	/**
	 * The age threshold in hours for which a rollback is executed automatically. Rollbacks that reach back to an
	 * earlier time will be paused and queued for manual acknowledgement.
	 */
	@JsonProperty("rollbackAgeThresholdHours")
	@OptionFieldDescription(name = " Age threshold in hours for which a rollback is executed automatically. Rollbacks that reach back to an earlier time will be paused and queued for manual acknowledgement.")
	public int rollbackAgeThresholdHours = DEFAULT_AGE_THRESHOLD_HOURS;

	/** Validates that the age threshold is positive. */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Zero is rejected as well as negative values, so at least one hour is always required.
		if (rollbackAgeThresholdHours <= 0) {
			return "Age threshold must be positive!";
		}
		return null;
	}

	/** Returns the age threshold in hours for automatic roll back. */
	public static int getAgeThresholdHours(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Read through the server option registry, so an unset option yields the field default of
		// 8760 hours.
		RollbackLimitOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				RollbackLimitOption.class, serverOptionIndex);
		if (option == null) {
			// The null case falls back to the same default as the field initializer, keeping both
			// paths at 8760 hours.
			return DEFAULT_AGE_THRESHOLD_HOURS;
		}
		// Returns the raw field value. validate() is not re-run here, so a stored value bypassing
		// validation is returned unchecked.
		return option.rollbackAgeThresholdHours;
	}

}
