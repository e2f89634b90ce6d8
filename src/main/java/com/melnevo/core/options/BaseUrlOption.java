package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The URL under which users reach this server, used for links in exports, notifications and
 * integrations.
 */
@Option(id = BaseUrlOption.OPTION_ID, name = BaseUrlOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class BaseUrlOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "ts.base-url";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "Base URL";

	/** The base URL. */
	@JsonProperty("url")
	@OptionFieldDescription(name = "Base URL", description = "The URL under which this server is reachable, e.g. https://analysis.acme.com/")
	public String url = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns the configured base URL, or null if none is configured. */
	public static String getBaseUrl(GlobalStorageSystem globalStorageSystem) throws StorageException {
		return getBaseUrl(IndexUtils.openServerOptionIndex(globalStorageSystem));
	}

	/** Returns the configured base URL, or null if none is configured. */
	public static String getBaseUrl(ServerOptionIndex serverOptionIndex) throws StorageException {
		BaseUrlOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, BaseUrlOption.class,
				serverOptionIndex);
		if (option == null || StringUtils.isEmpty(option.url)) {
			return null;
		}
		return option.url;
	}
}
