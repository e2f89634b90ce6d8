package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

/**
 * An option descriptor for the URL of a GitHub repository. Its value is also copied to the GitHub
 * server URL option of the connector (see
 * {@link org.solmerio.engine.index.configuration.project.ConnectorUtils}).
 */
public class GitHubRepositoryConnectorOptionDescriptor extends ConfigOptionDescriptorBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public GitHubRepositoryConnectorOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Returns the URL wrapped in a {@link GitHubRepositoryConnectorUrl}. */
	@Override
	protected Object parseValue(String optionValue) {
		if (optionValue == null) {
			return null;
		}
		return new GitHubRepositoryConnectorUrl(optionValue.trim());
	}

	/** Returns the plain URL. */
	@Override
	public String retrieveValueAsString() {
		return toUrl(retrieveValue());
	}

	/** Returns the plain default URL. */
	@Override
	public String getDefaultValueAsString() {
		return toUrl(getDefaultValue());
	}

	/** Returns the URL of the given value, or null. */
	private static String toUrl(Object value) {
		if (value instanceof GitHubRepositoryConnectorUrl url) {
			return url.url();
		}
		return null;
	}
}
