// Stand-in for the check framework's reader of check mapping and option files (the maker's language engine is not served).
package eu.galriro.check.framework.core.option;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.lib.commons.resources.Resource;

/**
 * Reads tab separated files that describe the checks of external tools. Empty lines and lines starting with '#'
 * are skipped.
 * <ul>
 * <li>Mappings: check id, readable name, group, category, default enablement (empty: none), auto allowed
 * (true/false, optional).</li>
 * <li>Options: check id, option id, readable name, description, type ({@link EToolCheckOptionType#getTypeName()}),
 * default value (optional).</li>
 * </ul>
 */
public class CheckMappingAndCheckOptionTSVUtils {

	/** Reads the check mappings, by check id. */
	public static Map<String, CheckMapping> readCheckMappingsFromTsv(Resource resource) {
		Map<String, CheckMapping> mappings = new LinkedHashMap<>();
		for (String[] columns : readRows(resource, 4)) {
			String enablement = column(columns, 4);
			EFindingEnablement defaultEnablement = enablement.isEmpty() ? null
					: EFindingEnablement.valueOf(enablement.toUpperCase(Locale.ROOT));
			mappings.put(columns[0], new CheckMapping(columns[0], columns[1], columns[2], columns[3],
					defaultEnablement, Boolean.parseBoolean(column(columns, 5))));
		}
		return mappings;
	}

	/** Reads the check options, by check id. */
	public static Multimap<String, ToolCheckOption> readCheckOptionsFromTsvByFullID(Resource resource) {
		Multimap<String, ToolCheckOption> options = ArrayListMultimap.create();
		for (String[] columns : readRows(resource, 5)) {
			options.put(columns[0], new ToolCheckOption(columns[0], columns[1], columns[2], columns[3],
					EToolCheckOptionType.fromTypeName(columns[4]), column(columns, 5)));
		}
		return options;
	}

	/** Throws if the group is mapped to another category already. */
	public static void validateGroupToCategoryMapping(String group, String category,
			Map<String, String> groupToCategory) {
		String existing = groupToCategory.get(group);
		if (existing != null && !existing.equals(category)) {
			throw new IllegalArgumentException("Group " + group + " is mapped to the categories " + existing
					+ " and " + category);
		}
	}

	private static List<String[]> readRows(Resource resource, int minimumColumns) {
		List<String[]> rows = new ArrayList<>();
		String[] lines = resource.getContent().split("\\R");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] columns = line.split("\t", -1);
			if (columns.length < minimumColumns) {
				throw new IllegalArgumentException(resource + " line " + (i + 1) + ": expected at least "
						+ minimumColumns + " tab separated columns");
			}
			for (int j = 0; j < columns.length; j++) {
				columns[j] = columns[j].strip();
			}
			rows.add(columns);
		}
		return rows;
	}

	private static String column(String[] columns, int index) {
		return index < columns.length ? columns[index] : "";
	}
}
