/*
 * Holds a single server option with one flag, limitDevelopersLogToOwnCommits, which is false by
 * default and included in backups. getDataPrivacyOption opens the server option index from the
 * given global storage system and fetches the option from the ServerOptionRegistry singleton by
 * its id and class. validate accepts every value of the flag.
 */
package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Options related to data privacy for Melnevo.
 */
@Option(id = DataPrivacyOption.OPTION_ID, name = DataPrivacyOption.OPTION_NAME, multiOption = false, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 1000)
@IndexValueClass(containedInBackup = true)
public class DataPrivacyOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "ts.data-privacy";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "Data Privacy Settings";

	/** Limit the log feature to own commits for developers. */
	@JsonProperty("limitDevelopersLogToOwnCommits")
	@OptionFieldDescription(name = "Limit log to own commits for developers")
	public boolean limitDevelopersLogToOwnCommits = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Loads the current DataPrivacyOption. */
	public static DataPrivacyOption getDataPrivacyOption(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// No default instance is substituted here, unlike in BlacklistingOption. The registry's
		// result is returned as it is, so callers get whatever the registry yields when the option
		// is unset.
		return ServerOptionRegistry.getInstance()
				.getServerOption(DataPrivacyOption.OPTION_ID, DataPrivacyOption.class,
						IndexUtils.openServerOptionIndex(globalStorageSystem));
	}

}
