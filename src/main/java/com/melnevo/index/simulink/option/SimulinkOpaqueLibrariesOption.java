package com.melnevo.index.simulink.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.EOptionType;
import org.solmerio.engine.index.option.MultilineOption;
import org.solmerio.engine.index.option.Option;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Project option naming the Simulink libraries that are shown opaque: their blocks are displayed without a link into
 * the library model. Libraries are given as regular expressions matched against the library name.
 */
@Option(id = SimulinkOpaqueLibrariesOption.OPTION_ID, name = SimulinkOpaqueLibrariesOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.SIMULINK)
@IndexValueClass(containedInBackup = true)
public class SimulinkOpaqueLibrariesOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Used as persistence key. */
	public static final String OPTION_ID = "simulink.opaque-libraries";

	/** The option name displayed to the user. */
	public static final String OPTION_NAME = "Opaque Simulink Libraries";

	/** The category of project options. */
	private static final String PROJECT_OPTION_CATEGORY = "<p>";

	/** The regular expressions of the opaque libraries, one a line. */
	@JsonProperty("opaqueLibraries")
	@MultilineOption
	@OptionFieldDescription(name = "Regular expressions matching the names of the libraries whose blocks are shown without a link into the library, one a line.")
	public String opaqueLibraries = "";

	/** Returns the regular expressions of the opaque libraries. */
	private List<String> getPatterns() {
		return StringUtils.splitLinesAsList(opaqueLibraries).stream().map(String::trim).filter(line -> !line.isEmpty())
				.toList();
	}

	/** Validates that all patterns are regular expressions. */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		for (String pattern : getPatterns()) {
			try {
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				return "Invalid regular expression " + pattern + ": " + e.getDescription();
			}
		}
		return null;
	}

	/** Returns a predicate telling whether a library name matches one of the patterns. */
	public Predicate<String> getOpaqueLibrariesPatternAsPredicate() {
		List<Pattern> patterns = new ArrayList<>();
		for (String pattern : getPatterns()) {
			patterns.add(Pattern.compile(pattern));
		}
		return libraryName -> libraryName != null
				&& patterns.stream().anyMatch(pattern -> pattern.matcher(libraryName).matches());
	}

	/** Loads the option of the project; the default (no opaque library) if it is not set. */
	public static SimulinkOpaqueLibrariesOption loadFromIndex(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		SimulinkOpaqueLibrariesOption option = ProjectOptionRegistry.getInstance().getOption(PROJECT_OPTION_CATEGORY,
				OPTION_ID, null, SimulinkOpaqueLibrariesOption.class, projectOptionIndex);
		if (option == null) {
			return new SimulinkOpaqueLibrariesOption();
		}
		return option;
	}
}
