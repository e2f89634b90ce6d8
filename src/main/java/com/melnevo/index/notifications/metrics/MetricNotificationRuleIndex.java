/*
 * Gives the per-user metric notification rules a serialized, globally scoped store under the name
 * "user-metric-notification-rules", included in backups. The class adds no methods, so reads and
 * writes go through the methods inherited from the value-index base class.
 */
package com.melnevo.index.notifications.metrics;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index storing per user the metric notification rules. */
@Index(name = MetricNotificationRuleIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = MetricNotificationRules.class)
public class MetricNotificationRuleIndex extends SerializationBasedValueIndex<MetricNotificationRules>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-metric-notification-rules";

	/** Constructor. */
	public MetricNotificationRuleIndex(IStore store) {
		// The index holds no fields of its own, so all persisted state lives in the store passed
		// in here.
		super(store);
	}
}
