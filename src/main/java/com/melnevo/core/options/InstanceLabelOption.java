/*
 * Declares the server option stored under the id ts.instance-label, which holds one free-text
 * label. getLabel opens the server option index from the global storage and reads the label from
 * the registry in a single call. Unlike BaseUrlOption.getBaseUrl, it returns the stored string
 * without turning an empty value into null.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A label that tells users which server instance they are on, e.g. "Test instance".
 */
@Option(id = InstanceLabelOption.OPTION_ID, name = InstanceLabelOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 200)
@IndexValueClass(containedInBackup = true)
public class InstanceLabelOption implements IOption {

	/**
	 * Kept fixed so that stored and backed-up instances stay readable.
	 */
	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "ts.instance-label";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "Instance Label";

	/** The label. */
	@JsonProperty("label")
	@OptionFieldDescription(name = "Instance label", description = "A label shown to all users, e.g. to tell a test instance from the production one.")
	public String label = "";

	/**
	 * Every label is accepted, including the empty default.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Null reports no problem, the same convention SmtpServerOptions.validate uses for a valid
		// port.
		return null;
	}

	/** Returns the label of this instance, empty if none is set. */
	public static String getLabel(GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The index is opened anew on each call. The field is read straight from the returned
		// option, with no null check as in BaseUrlOption.getBaseUrl.
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, InstanceLabelOption.class,
				IndexUtils.openServerOptionIndex(globalStorageSystem)).label;
	}
}
