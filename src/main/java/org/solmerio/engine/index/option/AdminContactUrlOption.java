/*
 * Holds a single server option whose only value is a URL string, empty by default and included in
 * backups. The static lookup opens the server option index from the given global storage system,
 * asks the ServerOptionRegistry singleton for the entry stored under this option's id as this
 * class, and returns its url field. validate accepts every value, including the empty default.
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
 * The link to an admin contact info page. Mostly used to refer the users to the
 * Melnevo support team.
 */
@Option(id = AdminContactUrlOption.OPTION_ID, name = AdminContactUrlOption.OPTION_NAME, multiOption = false, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 300)
@IndexValueClass(containedInBackup = true)
public class AdminContactUrlOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Unique id for {@link Option#id()}. */
	public static final String OPTION_ID = "admin.contact.url";

	/** Unique name for {@link Option#name()}. */
	public static final String OPTION_NAME = "Admin Contact";

	/** The url */
	@JsonProperty("url")
	@OptionFieldDescription(name = "Admin contact URL", description = "A URL to contact the administrator, e.g. a website (http://support.acme.com) or the admin's mail address (mailto:admin@acme.com)")
	public String url = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Null is the result FileSystemAccessOption's validate gives when it finds nothing to
		// report, so any URL passes here.
		return null;
	}

	/** Returns the admin contact page URL. */
	public static String getAdministratorContactInformation(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// The index is opened anew on each call, and this class caches neither the index nor the
		// option read from it.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		AdminContactUrlOption adminContactUrlOption = ServerOptionRegistry.getInstance()
				.getServerOption(AdminContactUrlOption.OPTION_ID, AdminContactUrlOption.class, optionIndex);
		return adminContactUrlOption.url;
	}
}
