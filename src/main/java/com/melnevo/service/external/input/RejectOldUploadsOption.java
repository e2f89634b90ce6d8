package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/** Option limiting how far back in time external uploads may go. */
@OptionCategory(category = EOptionCategory.EXTERNAL_UPLOADS)
public class RejectOldUploadsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Key of this option. */
	public static final String OPTION_NAME = "upload.max-age";

	public static final String OPTION_DESCRIPTION = "The maximum upload age to accept. "
			+ "This option can prevent huge rollbacks by refusing uploads with timestamps too far in the past. "
			+ "A value of 0 will reject all uploads.";

	/**
	 * Maximum number of days an upload may go back in time. Empty means no
	 * limit.
	 */
	@JsonProperty("maxUploadDays")
	@OptionFieldDescription(name = "Maximum upload age (days)", description = "The maximum number of days an upload may be made back in time, which "
			+ "in turn may cause rollbacks. Leave empty to allow all uploads.")
	public String maxUploadDays = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Null or empty means no limit and is always valid. getMaxUploadDays treats it the same
		// way.
		if (StringUtils.isEmpty(maxUploadDays)) {
			return null;
		}

		try {
			int result = Integer.parseInt(maxUploadDays);
			// Zero is accepted here, and per the option description it rejects every upload. Only
			// negative numbers are refused.
			if (result >= 0) {
				return null;
			}
			return "Max number of days must be positive.";
		} catch (NumberFormatException e) {
			// Reached for text that is not a plain decimal int, including surrounding spaces or
			// values beyond the int range.
			return "Invalid number. Please insert a number of days, e.g. '30'";
		}
	}

	/**
	 * @return the number of days an upload may be made back in time. An empty
	 *         {@link Optional} is returned if there is no limit.
	 */
	public Optional<Integer> getMaxUploadDays() {
		if (StringUtils.isEmpty(maxUploadDays)) {
			return Optional.empty();
		}

		// This relies on validate having accepted the value. A stored non-numeric string would
		// throw NumberFormatException here instead of yielding empty.
		return Optional.of(Integer.parseInt(maxUploadDays));
	}

}
