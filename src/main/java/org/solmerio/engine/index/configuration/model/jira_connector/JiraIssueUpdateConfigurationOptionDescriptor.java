package org.solmerio.engine.index.configuration.model.jira_connector;

import java.lang.reflect.Field;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;

/** Declares a configuration option of the Jira Tracker Connector. */
public class JiraIssueUpdateConfigurationOptionDescriptor extends ConfigOptionDescriptorBase {

	/** SVUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param annotation Annotation declaring this descriptor.
	 * @param field      The field this descriptor describes.
	 */
	public JiraIssueUpdateConfigurationOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Parse String value into JiraIssueUpdateConfiguration. */
	@Override
	protected JiraIssueUpdateConfiguration parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// Option values are JSON strings; a malformed value surfaces as a
			// ProjectConfigurationException.
			return JsonUtils.deserializeFromJson(optionValue, JiraIssueUpdateConfiguration.class);
		} catch (SolmeRioException ex) {
			throw new ProjectConfigurationException("Unable to parse Jira tracker connector configuration.", ex);
		}
	}

	/** {@inheritDoc} */
	@Override
	public JiraIssueUpdateConfiguration getDefaultValue() {
		// A new instance is built on every call, so callers cannot change a shared default.
		return new JiraIssueUpdateConfiguration();
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultValueAsString() {
		// The default is rendered as JSON, the same format that parseValue reads.
		return JsonUtils.serializeToJSON(getDefaultValue());
	}
}
