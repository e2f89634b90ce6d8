/*
 * Gives the global metric notification rules a serialized, globally scoped store under the name
 * "project-notification-rules", included in backups. The class adds no methods, so reads and
 * writes go through the methods inherited from the value-index base class.
 */
package com.melnevo.index.notifications.project;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index storing the global metric notification rules. */
@Index(name = ProjectNotificationRuleIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = ProjectNotificationRules.class)
public class ProjectNotificationRuleIndex extends SerializationBasedValueIndex<ProjectNotificationRules>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "project-notification-rules";

	/** Constructor. */
	public ProjectNotificationRuleIndex(IStore store) {
		// The index holds no fields of its own, so all persisted state lives in the store passed
		// in here.
		super(store);
	}
}
