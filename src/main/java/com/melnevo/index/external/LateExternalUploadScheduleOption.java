package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Server option to integrate late external uploads (uploads for commits older than the newest code commit by more
 * than a threshold) on a schedule instead of right away, as they cause rollbacks.
 */
@Option(id = LateExternalUploadScheduleOption.OPTION_ID, name = LateExternalUploadScheduleOption.OPTION_NAME, multiOption = false, type = EOptionType.SERVER, category = EOptionCategory.EXTERNAL_UPLOADS, orderingHint = 10)
@IndexValueClass(containedInBackup = true)
public class LateExternalUploadScheduleOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "ts.late-external-upload-schedule";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "Late external upload schedule";

	/** Age in minutes behind the newest code commit from which an upload is late. */
	@JsonProperty("ageThresholdMinutes")
	@OptionFieldDescription(name = "Age threshold (minutes)", description = "Uploads for commits older than the newest code commit by more than this number of minutes are late.")
	public int ageThresholdMinutes = 60;

	/** The schedule at which late uploads are integrated; empty integrates them right away. */
	@JsonProperty("uploadSchedule")
	@ScheduleOption(triggerClass = DelayedExternalUploadIntegrationTrigger.class)
	@OptionFieldDescription(name = "Schedule", description = "Schedule at which late uploads are integrated. Leave empty to integrate them right away.")
	public String uploadSchedule = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		if (ageThresholdMinutes < 0) {
			return "The age threshold must not be negative.";
		}
		return null;
	}

	/** Returns the configured age threshold in minutes. */
	public static int getAgeThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		return getOption(serverOptionIndex).ageThresholdMinutes;
	}

	/** Returns the configured schedule (possibly empty). */
	public static String getUploadSchedule(ServerOptionIndex serverOptionIndex) throws StorageException {
		return getOption(serverOptionIndex).uploadSchedule;
	}

	private static LateExternalUploadScheduleOption getOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		LateExternalUploadScheduleOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				LateExternalUploadScheduleOption.class, serverOptionIndex);
		if (option == null) {
			return new LateExternalUploadScheduleOption();
		}
		return option;
	}
}
