/*
 * Stores global notification rules through the rule service on an in-memory global storage and
 * reads them back. The service's info is a proxy that returns the storage system for every method
 * call, whatever the method's name, and the service reaches the rule index through it. Three rules
 * with a constant threshold and two with a threshold taken from a configuration are passed in, and
 * only the complete ones are expected back.
 */
package com.melnevo.service.user.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.notifications.project.ProjectNotificationRule;
import com.melnevo.index.notifications.project.ProjectNotificationRuleIndex;
import com.melnevo.index.notifications.project.ProjectNotificationRuleWithConfiguration;
import com.melnevo.index.notifications.project.ProjectNotificationRules;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Tests storing the global metric notification rules. */
class ProjectNotificationRuleServiceTest {

	/** Incomplete rules are dropped when the rules are stored; the valid ones of both kinds are kept. */
	@Test
	void invalidRulesAreDropped() throws Exception {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		// The schema must name the rule index, together with MetaIndex, before the global
		// partition is opened.
		storageLayer.saveGlobalIndexSchema(IndexSchema.builder()
				.updateProjectEntries(List.of(MetaIndex.class, ProjectNotificationRuleIndex.class)).build());
		GlobalStorageSystem storageSystem = new GlobalStorageSystem(
				storageLayer.openStorageSystem(StorageLayer.GLOBAL_PARTITION),
				storageLayer.getStorageSystemCacheProvider(StorageLayer.GLOBAL_PARTITION));
		ProjectNotificationRuleService service = new ProjectNotificationRuleService();
		// serviceInfo is the private field declared in ApiBase, so it is set by reflection on the
		// new service.
		Field field = ApiBase.class.getDeclaredField("serviceInfo");
		field.setAccessible(true);
		field.set(service, Proxy.newProxyInstance(IMelnevoServiceInfo.class.getClassLoader(),
				new Class<?>[] { IMelnevoServiceInfo.class }, (proxy, method, args) -> storageSystem));

		// Of the constant-threshold rules only "Too long" is complete: one lacks a threshold and
		// one lacks a name. Of the configuration rules, "No configuration" has no configuration,
		// so only "Clones" remains.
		service.setProjectNotificationRules(new ProjectNotificationRules(
				List.of(new ProjectNotificationRule("Too long", "LOC", 1000.0),
						new ProjectNotificationRule("No threshold", "LOC", null),
						new ProjectNotificationRule("", "LOC", 10.0)),
				List.of(new ProjectNotificationRuleWithConfiguration("Clones", "Clone coverage", "default"),
						new ProjectNotificationRuleWithConfiguration("No configuration", "Clone coverage", null))));

		ProjectNotificationRules stored = service.getProjectNotificationRules();
		// The names of the rules read back show which ones were dropped on storing, one list for
		// each kind of rule.
		assertEquals(List.of("Too long"),
				CollectionUtils.map(stored.getRulesWithConstantThreshold(), ProjectNotificationRule::getRuleName));
		assertEquals(List.of("Clones"), CollectionUtils.map(stored.getRulesWithThresholdFromConfiguration(),
				ProjectNotificationRule::getRuleName));
	}
}
