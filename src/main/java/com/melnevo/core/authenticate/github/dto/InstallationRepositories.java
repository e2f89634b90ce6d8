package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The repositories a GitHub App installation has access to. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallationRepositories {

	/** The repositories. */
	@JsonProperty("repositories")
	private final List<InstallationRepository> repositories = new ArrayList<>();

	/** Returns the repositories. */
	public List<InstallationRepository> getRepositories() {
		return repositories;
	}

	/** Returns the repository with the given name. */
	public Optional<InstallationRepository> getRepositoryByName(String name) {
		return repositories.stream().filter(repository -> repository.getName().equals(name)).findFirst();
	}
}
