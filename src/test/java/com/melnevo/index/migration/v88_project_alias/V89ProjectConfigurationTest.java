package com.melnevo.index.migration.v88_project_alias;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Tests the conversion between the project configuration of the legacy API (ID and alias) and the
 * current one (public IDs and name), as done by the legacy create-project endpoint.
 */
class V89ProjectConfigurationTest {

	/** The legacy ID becomes the public ID, the alias the name; the other properties are kept. */
	@Test
	void legacyConfigurationConvertsToCurrentAndBack() throws Exception {
		String legacyJson = """
				{"id": "local-project", "alias": "Local Project", "profile": "Java",
				 "internalId": "5b0e8f4e-1f6e-4c1e-9a51-2f4a7d9c0b11"}
				""";
		V89ProjectConfigurationUnmigrated legacy = JsonUtils.deserializeFromJson(legacyJson,
				V89ProjectConfigurationUnmigrated.class);

		ProjectConfiguration configuration = JsonUtils.deserializeFromJson(
				JsonUtils.serializeToJSON(new V89ProjectConfigurationMigrated(legacy)), ProjectConfiguration.class);
		assertEquals("Local Project", configuration.getName());
		assertEquals(List.of(new PublicProjectId("local-project")), configuration.getPublicIds());
		assertEquals("Java", configuration.getAnalysisProfileName());
		assertEquals("5b0e8f4e-1f6e-4c1e-9a51-2f4a7d9c0b11", configuration.getInternalId().toString());

		V89ProjectConfigurationUnmigrated back = new V89ProjectConfigurationUnmigrated(JsonUtils.deserializeFromJson(
				JsonUtils.serializeToJSON(configuration), V89ProjectConfigurationMigrated.class));
		assertEquals("local-project", back.id);
		assertEquals("Local Project", back.alias);
	}
}
