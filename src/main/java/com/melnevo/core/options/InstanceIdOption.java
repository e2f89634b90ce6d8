package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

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
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An id that identifies this server instance, e.g. in support requests. It is not set by users.
 */
@Option(id = InstanceIdOption.OPTION_ID, name = InstanceIdOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, hidden = true)
@IndexValueClass
public class InstanceIdOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "ts.instance-id";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "Instance ID";

	/** The id. */
	@JsonProperty("id")
	@OptionFieldDescription(name = "Instance ID", description = "Identifies this server instance.")
	public String id = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}

	/** Returns the id of this instance. A random id is created and stored on first use. */
	public static String getId(ServerOptionIndex serverOptionIndex) throws StorageException {
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		InstanceIdOption option = registry.getServerOption(OPTION_ID, InstanceIdOption.class, serverOptionIndex);
		if (StringUtils.isEmpty(option.id)) {
			option.id = UUID.randomUUID().toString();
			registry.putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY, OPTION_ID, null, option, serverOptionIndex);
		}
		return option.id;
	}
}
