package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.BadRequestException;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Tests the identifier validation done before a project is created or edited. */
class ProjectServiceUtilsTest {

	/** A configuration without a name is refused, a complete one passes. */
	@Test
	void projectWithEmptyNameIsRefused() {
		ProjectConfiguration unnamed = new ProjectConfiguration("", new PublicProjectId("local-project"), "Java");
		BadRequestException exception = assertThrows(BadRequestException.class,
				() -> ProjectServiceUtils.validateIdentifiers(unnamed));
		assertTrue(exception.getMessage().contains("Name must not be empty"), exception.getMessage());

		ProjectConfiguration named = new ProjectConfiguration("Local Project", new PublicProjectId("local-project"),
				"Java");
		assertDoesNotThrow(() -> ProjectServiceUtils.validateIdentifiers(named));
	}
}
