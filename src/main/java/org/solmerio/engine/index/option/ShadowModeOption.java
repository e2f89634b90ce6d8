/*
 * Holds a single boolean server option that switches this instance into shadow mode, stored as
 * JSON under the key "enabled". The static helpers look the option up by its id through the server
 * option registry and return the flag, either from a given server option index or from one opened
 * on a global storage system.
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

/** Config to configure the shadow mode */
@Option(id = ShadowModeOption.OPTION_ID, type = EOptionType.SERVER, category = EOptionCategory.SERVER, name = ShadowModeOption.OPTION_NAME, orderingHint = 600)
@IndexValueClass(containedInBackup = true)
public class ShadowModeOption implements IOption {

	/**
	 * Needed because the registry copies config-file option values by serialization.
	 */
	private static final long serialVersionUID = 1L;

	/** Option's identifier */
	public static final String OPTION_ID = "ts.shadow-mode";

	/** Option's name */
	public static final String OPTION_NAME = "Shadow Mode";

	/**
	 * Config files and stored JSON use the key "enabled", whatever the Java field is called;
	 * shadow mode stays off unless this is set.
	 */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable Shadow Mode", description = "Disables all notifications and data export of this Melnevo instance. This includes email notifications, merge request annotations, and ABAP imports. "
			+ "This does not include instance monitoring or automatic backups, i.e., shadow-mode instances write automatic backups."
			+ "Use this option to setup a shadow instance of a running instance.")
	public boolean enabled = false;

	/**
	 * Returning null counts as no error in the registry's config-file validation.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// No validation required
		return null;
	}

	/** Returns true if the shadow mode is enabled */
	public static boolean isShadowModeEnabled(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// Opens the server option index and passes it to the index-based overload.
		return isShadowModeEnabled(IndexUtils.openServerOptionIndex(globalStorageSystem));
	}

	/** Returns true if the shadow mode is enabled */
	public static boolean isShadowModeEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, ShadowModeOption.class, serverOptionIndex).enabled;
	}
}
