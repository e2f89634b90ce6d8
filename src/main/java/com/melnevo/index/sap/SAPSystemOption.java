package com.melnevo.index.sap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Project option naming the SAP system the project's ABAP code comes from, for links into its ADT. */
@Option(id = SAPSystemOption.OPTION_ID, name = "SAP System", type = EOptionType.PROJECT, category = EOptionCategory.SAP)
@IndexValueClass(containedInBackup = true)
public class SAPSystemOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Used as persistence key. */
	public static final String OPTION_ID = "sap.system";

	/** The system ID (SID) of the SAP system; no links are created if empty. */
	@JsonProperty("sapSystemId")
	@OptionFieldDescription(name = "System ID", description = "The system ID (SID) of the SAP system the ABAP code comes from, e.g. NPL. Used to open code in the ABAP Development Tools.")
	public String sapSystemId = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}
}
