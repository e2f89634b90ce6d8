/*
 * Builds a Markdown feature list as plain text for a GET that needs no permission. getFeatures
 * writes into one PrintWriter over a StringWriter, calling four section writers in a fixed order:
 * languages, connectors grouped by type, analysis groups from a configuration template, and
 * analysis tools grouped by category. The language, analysis and tool sections filter by the
 * requested language set. Unless experimental features are requested, connectors and analysis
 * configurations whose class name contains ".incubator." are dropped, and so are items with
 * experimental visibility. Small helpers print "# " captions, "## " subcaptions and "- " list
 * items.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EAnalysisToolCategory;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Used to generate a list of all available features in Melnevo.
 */
@Path("api/feature-list.md")
public class FeatureListService extends ApiBase {

	/**
	 * Generates the list of features.
	 */
	@GET
	@Operation(summary = "Get features", description = "Generates a list of features from the registered configurations.", tags = "Miscellaneous")
	@RequiresNoPermission
	@Produces(MediaType.TEXT_PLAIN)
	public String getFeatures(
			@Parameter(description = "Allows to include experimental features.") @QueryParam("experimental") boolean includeExperimental,
			@Parameter(description = "The languages for which the features should be listed.") @QueryParam("language") Set<ELanguage> includedLanguages)
			throws ProjectConfigurationException {

		// With no language query parameter the set is empty, so it is filled in place with the
		// user-visible languages and every later section uses that default instead of an empty
		// filter.
		if (includedLanguages.isEmpty()) {
			includedLanguages.addAll(Arrays.asList(ELanguage.getUserVisibleLanguages()));
		}

		StringWriter buffer = new StringWriter();
		PrintWriter writer = new PrintWriter(buffer);

		// Sections are written in this order into one buffer, so the text reads languages,
		// infrastructure, analyses, then tools.
		appendLanguagesSection(writer, includedLanguages);
		appendInfrastructureSection(writer, includeExperimental);
		appendAnalysisSection(writer, includeExperimental, includedLanguages);
		appendToolsSection(writer, includedLanguages);

		// The writer is closed before the buffer is read, so all printed text is in the returned
		// string.
		writer.close();

		return buffer.toString();
	}

	private static void appendLanguagesSection(PrintWriter writer, Set<ELanguage> includedLanguages) {
		printSectionCaption(writer, "Supported Languages");
		// Languages follow the order of the configured languages, not the order of the request
		// set, and requested languages that are not configured are left out.
		for (ELanguage language : AnalysisProfileUtils.getConfiguredLanguages()) {
			if (includedLanguages.contains(language)) {
				FeatureListService.printItem(writer, language.getReadableName());
			}
		}
		writer.println();
	}


	private static void appendInfrastructureSection(PrintWriter writer, boolean includeExperimental) {
		printSectionCaption(writer, "Supported Development Infrastructure");
		List<ConnectorDescriptorBase> connectors = ConfigRegistry.getInstance().createAllDescriptors();

		ListMap<EConnectorType, ConnectorDescriptorBase> connectorsByType = new ListMap<>();
		for (ConnectorDescriptorBase connector : connectors) {

			// A connector is judged by the class name of its descriptor, so it is skipped when
			// that name contains ".incubator." and experimental output was not requested.
			if (isExcludedExperimental(includeExperimental, connector.getClass())) {
				continue;
			}

			connectorsByType.add(connector.getConnectorType(), connector);
		}

		// printSectionCaption already ends with a blank line, so this adds a second one before the
		// first subsection.
		writer.println();
		// Walks every connector type in enum order; a type with no remaining connectors prints
		// nothing because appendConnectorSubsection returns early.
		for (EConnectorType type : EConnectorType.values()) {
			appendConnectorSubsection(writer, connectorsByType.getCollection(type), type.displayName);
		}
	}

	/** Appends a subsection describing the given connectors with the given caption. */
	private static void appendConnectorSubsection(PrintWriter writer,
												  List<? extends ConnectorDescriptorBase> supportedConnectors, String caption) {
		// A null or empty list means no connector of this type passed the filter, so not even the
		// caption is printed.
		if (supportedConnectors == null || supportedConnectors.isEmpty()) {
			return;
		}
		printSubsectionCaption(writer, caption);
		for (ConnectorDescriptorBase connector : supportedConnectors) {
			String name = connector.getName();
			if (connector.getUrl() != null) {
				// A connector with a URL becomes a Markdown link; for example, name N and URL U
				// give [N](U).
				name = "[" + name + "](" + connector.getUrl() + ")";
			}
			printItem(writer, name, connector.getDescription());
		}
		writer.println();
	}

	private void appendAnalysisSection(PrintWriter writer, boolean includeExperimental,
									   Set<ELanguage> includedLanguages) throws ProjectConfigurationException {
		// The template is built for the requested languages with an empty tool set, and its
		// analysis groups drive this section.
		ConfigurationTemplate configurationTemplate = ConfigRegistry.getInstance().createConfigurationTemplate(
				includedLanguages, EnumSet.noneOf(EAnalysisTool.class), getGlobalStorageSystem());

		printSectionCaption(writer, "Built-in Analyses");
		for (AnalysisGroupDescriptor group : configurationTemplate.getAnalysisGroups()) {

			// A group is dropped as a whole if any configuration it references is experimental;
			// items inside kept groups are filtered again one by one.
			if (isExcludedExperimental(includeExperimental, group)) {
				continue;
			}

			appendAnalysisGroupSubsection(writer, includeExperimental, group);
		}
	}

	private static void appendAnalysisGroupSubsection(PrintWriter writer, boolean includeExperimental,
													  AnalysisGroupDescriptor group) {
		printSubsectionCaption(writer, group.getName());
		for (ConfigurationItemBase item : group.getConfigurationItems()) {

			if (isExcludedExperimental(includeExperimental, item)) {
				continue;
			}

			printItem(writer, item.getName(), item.getDescription());
		}
		writer.println();
	}

	private static void appendToolsSection(PrintWriter writer, Set<ELanguage> includedLanguages) {
		ListMap<EAnalysisToolCategory, EAnalysisTool> availableAnalysisToolsByCategory = new ListMap<>();
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			// A tool is kept when it is available and supports at least one requested language,
			// and tools are grouped by category so that categories print in enum order.
			if (tool.isAvailableAndSupportsOneOf(includedLanguages)) {
				availableAnalysisToolsByCategory.add(tool.getCategory(), tool);
			}
		}

		printSectionCaption(writer, "Supported Analysis Tools");
		for (EAnalysisToolCategory category : EAnalysisToolCategory.values()) {
			// No need to publish information about the internal TS tools
			if (category == EAnalysisToolCategory.INTERNAL) {
				continue;
			}

			appendToolsCategorySubsection(writer, category, includedLanguages,
					availableAnalysisToolsByCategory.getCollection(category));
		}
	}

	private static void appendToolsCategorySubsection(PrintWriter writer, EAnalysisToolCategory category,
													  Set<ELanguage> includedLanguages, List<EAnalysisTool> tools) {
		if (tools == null || tools.isEmpty()) {
			return;
		}
		printSubsectionCaption(writer, category.getName());
		for (EAnalysisTool tool : tools) {
			// Each tool becomes a link followed by its languages, for example "- [Name](url): L1,
			// L2" when both languages are requested and supported.
			printItem(writer, "[" + tool.getReadableName() + "](" + tool.getUrl() + ")",
					getLanguages(includedLanguages, tool));
		}
		writer.println();
	}

	/**
	 * Returns a string representation of the languages supported by the given
	 * {@link EAnalysisTool}.
	 */
	private static String getLanguages(Set<ELanguage> includedLanguages, EAnalysisTool tool) {
		// Each configured language is checked on its own, so only requested languages that this
		// tool supports are named, in configured-language order.
		List<String> languages = new ArrayList<String>();
		for (ELanguage language : AnalysisProfileUtils.getConfiguredLanguages()) {
			if (includedLanguages.contains(language) && tool.isAvailableAndSupportsOneOf(EnumSet.of(language))) {
				languages.add(language.getReadableName());
			}
		}
		return StringUtils.concat(languages, ", ");
	}

	private static void printSectionCaption(PrintWriter writer, String text) {
		writer.println("# " + text);
		writer.println();
	}

	private static void printSubsectionCaption(PrintWriter writer, String text) {
		writer.println("## " + text);
	}

	private static void printItem(PrintWriter writer, String name) {
		printItem(writer, name, null);
	}

	/**
	 * Without a description the item is "- name"; with one it is "- name: description".
	 */
	private static void printItem(PrintWriter writer, String name, String description) {
		if (description == null) {
			writer.println("- " + name);
		} else {
			writer.println("- " + name + ": " + description);
		}
	}

	/** @return <code>true</code> if the given element is experimental and should be ignored */
	private static boolean isExcludedExperimental(boolean includeExperimental, Class<?> element) {
		// Matches on the fully qualified class name, so any class in a package such as
		// a.incubator.b counts as experimental.
		return !includeExperimental && element.getName().contains(".incubator.");
	}

	/** @return <code>true</code> if the given element is experimental and should be ignored */
	private static boolean isExcludedExperimental(boolean includeExperimental, AnalysisGroupDescriptor group)
			throws ProjectConfigurationException {
		// When experimental output is wanted, the referenced configurations are not looked up at
		// all.
		if (includeExperimental) {
			return false;
		}

		for (AnalysisConfigurationBase config : group.getReferencedConfigurations(EnumSet
				.noneOf(EAnalysisTool.class))) {
			if (isExcludedExperimental(includeExperimental, config.getClass())) {
				return true;
			}
		}

		return false;
	}

	private static boolean isExcludedExperimental(boolean includeExperimental, ConfigurationItemBase item) {
		// Items are judged by their visibility flag, not by their class name.
		return !includeExperimental && item.getVisibility() == EConfigVisibility.EXPERIMENTAL;
	}
}
