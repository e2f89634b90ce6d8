package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A setting for disabling the blacklisting option on the server.
 */
@ExportToTypeScript
@Option(id = BlacklistingOption.OPTION_ID, name = BlacklistingOption.OPTION_NAME, multiOption = false, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 600)
@IndexValueClass(containedInBackup = true)
public class BlacklistingOption implements IOption {

	/**
	 * Option instances are stored through a serialization-based index, so changing this value can
	 * make previously stored instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "ts.blacklisting-option";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "Finding exclusion (False Positives and Tolerated Findings)";

	/**
	 * A flag indicating if the rationale of blacklisted findings can be empty
	 */
	@JsonProperty("disableEmptyRationale")
	@OptionFieldDescription(name = "Disable empty rationale and force the user to insert at least some text")
	public boolean disableEmptyRationale = false;

	/**
	 * A flag indicating if findings can be blacklisted as false positives
	 */
	@JsonProperty("disableFalsePositives")
	@OptionFieldDescription(name = "Disable flagging of findings as false positives")
	public boolean disableFalsePositives = false;

	/**
	 * A flag indicating if findings can be blacklisted as tolerated
	 */
	@JsonProperty("disableTolerations")
	@OptionFieldDescription(name = "Disable flagging of tolerated findings")
	public boolean disableTolerations = false;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/**
	 * Reads the {@link BlacklistingOption} from the given server option index. If the
	 * option is unset, then defaults are returned.
	 */
	public static BlacklistingOption getBlacklistingOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		BlacklistingOption result = ServerOptionRegistry.getInstance()
				.getServerOption(BlacklistingOption.OPTION_ID, BlacklistingOption.class, serverOptionIndex);
		// The registry may return null here. A fresh instance with all three flags false is
		// returned instead, so this method never returns null.
		if (result == null) {
			return new BlacklistingOption();
		}
		return result;
	}

}
