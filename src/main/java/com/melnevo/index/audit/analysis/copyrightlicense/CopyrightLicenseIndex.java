package com.melnevo.index.audit.analysis.copyrightlicense;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The copyright and license information of the files of a project, by uniform path. */
@Index(name = CopyrightLicenseIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = LicenseInfoElement.class)
public class CopyrightLicenseIndex extends SerializationBasedValueIndex<LicenseInfoElement> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "copyright-licenses";

	/** Constructor. */
	public CopyrightLicenseIndex(IStore store) {
		super(store);
	}
}
