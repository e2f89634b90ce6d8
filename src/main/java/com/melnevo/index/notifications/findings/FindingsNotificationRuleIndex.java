/*
 * The @Index annotation ties the index name, the backup storage option and the stored value class
 * FindingsNotificationRules to this class. The serialization-based base class then writes and
 * reads those rule objects in the store passed to the constructor.
 */
package com.melnevo.index.notifications.findings;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index storing per user the findings notification rules. */
@Index(name = FindingsNotificationRuleIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = FindingsNotificationRules.class)
public class FindingsNotificationRuleIndex extends SerializationBasedValueIndex<FindingsNotificationRules>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-findings-notification-rules";

	/** Constructor. */
	public FindingsNotificationRuleIndex(IStore store) {
		super(store);
	}
}
