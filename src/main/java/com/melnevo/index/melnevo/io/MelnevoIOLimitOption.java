package com.melnevo.index.melnevo.io;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Limits of an instance running in IO mode: whether the GitHub login is restricted to accounts with a verified
 * company email address, and how many projects may be created. Only visible in IO mode.
 */
@Option(id = MelnevoIOLimitOption.OPTION_ID, name = MelnevoIOLimitOption.OPTION_NAME, multiOption = false, type = EOptionType.SERVER, category = EOptionCategory.LIMITS, visibilityFeatureToggle = EFeatureToggle.MELNEVO_IO_MODE)
@IndexValueClass(containedInBackup = true)
public class MelnevoIOLimitOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "io.limits";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "IO Limits";

	/** Whether only GitHub accounts with a verified company email address may log in. */
	@JsonProperty("loginLimitEnabled")
	@OptionFieldDescription(name = "Restrict GitHub Login", description = "Only GitHub accounts with a verified company email address may log in.")
	public boolean loginLimitEnabled = false;

	/** The maximum number of projects; a negative value means unlimited. */
	@JsonProperty("projectLimit")
	@OptionFieldDescription(name = "Project Limit", description = "The maximum number of projects. A negative value means unlimited.")
	public int projectLimit = -1;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns whether the GitHub login is restricted to accounts with a verified company email address. */
	public static boolean isCQSELoginLimitEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		return getOption(serverOptionIndex).loginLimitEnabled;
	}

	/** Returns the maximum number of projects; a negative value means unlimited. */
	public static int getProjectLimit(ServerOptionIndex serverOptionIndex) throws StorageException {
		return getOption(serverOptionIndex).projectLimit;
	}

	private static MelnevoIOLimitOption getOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, MelnevoIOLimitOption.class,
				serverOptionIndex);
	}
}
