package org.solmerio.engine.index.configuration.model;

/**
 * URL of a GitHub repository connector.
 */
public record GitHubRepositoryConnectorUrl(String url) {
}
