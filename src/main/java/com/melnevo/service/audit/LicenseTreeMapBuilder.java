package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.ELicenseType;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Treemap builder for license and 3rd party modules.
 */
public class LicenseTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * Created in afterEntryPreparation and given its tree in getWrapper; null until a build has
	 * run.
	 */
	private FilteredTreeMapWrapper treemapWrapper;
	/**
	 * When afterEntryPreparation hands this to a new wrapper during a build, it still holds the
	 * previous tree (null on the first build), which is why getWrapper sets the new tree on the
	 * wrapper afterwards.
	 */
	private TreeMapNode treemap;
	private final CopyrightLicenseIndex licenseIndex;
	/**
	 * Strings looked for in license comments; a match colors a file light gray and keeps it out of
	 * the affected counts.
	 */
	private final Set<String> customerLicenses;

	protected LicenseTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
									IMetricRetrievalStrategy metricRetrievalStrategy,
									HistoryAccessOption historyAccessOption, int areaMetricIndex, int colorMetricIndex,
									Object colorMetricDefault, Color baseColor, Set<String> customerLicenses,
									CopyrightLicenseIndex licenseIndex) {
		super(metricRetrievalStrategy, historyAccessOption, areaMetricIndex, new MetricTreemapBuilderParameters(
				includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor));
		this.customerLicenses = customerLicenses;
		this.licenseIndex = licenseIndex;
	}

	protected FilteredTreeMapWrapper getWrapper(UniformPath requestUniformPath)
			throws StorageException, TreeMapBuilderException {
		treemap = buildTreeMap(requestUniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> metricDirectoryEntries) throws StorageException {
		// The first entry's first metric value is taken as the overall file count, so the list
		// must not be empty; below, each entry's second metric value is added up as LOC.
		int overallFiles = (int) metricDirectoryEntries.get(0).getDoubleValue(0);
		int affectedLoc = 0;
		int affectedFiles = 0;
		ArrayList<String> affectedPaths = new ArrayList<>();

		// Architecture prefixes are stripped so the paths match the license index keys; the loop
		// reads both lists at the same index i, relying on the batch lookup returning results in
		// the order of the paths.
		List<String> cleanPaths = CollectionUtils.map(metricDirectoryEntries,
				entry -> ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath()));
		List<LicenseInfoElement> licenseInfos = licenseIndex.getValues(cleanPaths);

		for (int i = 0; i < metricDirectoryEntries.size(); i++) {
			MetricDirectoryEntry entry = metricDirectoryEntries.get(i);
			LicenseInfoElement licenseInfo = licenseInfos.get(i);

			// A file counts as affected only if it has a license entry, a defined license type and
			// no customer-license match. Example: a defined type whose comment contains a customer
			// license is light gray and skipped, while a defined type without a match adds its LOC
			// and path.
			if (licenseInfo == null
					|| licenseInfo.getLicenseType() == ELicenseType.UNDEFINED
					|| determineColor(licenseInfo).equals(Color.LIGHT_GRAY)) {
				continue;
			}
			affectedLoc += (int) entry.getDoubleValue(1);
			affectedPaths.add(licenseInfo.getUniformPath());
			affectedFiles++;
		}
		// The affected file count fills two of the wrapper's arguments.
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles,
				affectedFiles);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry metricEntry) throws StorageException {
		// The node keeps the original, possibly architecture-prefixed path, while the license
		// lookup uses the stripped one.
		String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(metricEntry.getUniformPath());
		LicenseInfoElement licenseInfo = licenseIndex.getValue(cleanPath);
		return new TreeMapNode(metricEntry.getUniformPath(), metricEntry.getDoubleValue(areaMetricIndex),
				determineLicenseName(licenseInfo), determineColor(licenseInfo));
	}

	/**
	 * Label precedence: no entry gives UNDEFINED, a defined license type gives its name, otherwise
	 * every customer license found in the comment is joined with commas (e.g. "A,B"), and with no
	 * match it falls back to UNDEFINED.
	 */
	private String determineLicenseName(LicenseInfoElement licenseInfo) {
		if (licenseInfo == null) {
			return ELicenseType.UNDEFINED.toString();
		}
		if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			return licenseInfo.getLicenseType().toString();
		}
		List<String> matchingLicenses = new ArrayList<>();
		for (String customerLicense : customerLicenses) {
			if (licenseInfo.getComment().contains(customerLicense)) {
				matchingLicenses.add(customerLicense);
			}
		}
		if (!matchingLicenses.isEmpty()) {
			return StringUtils.concat(matchingLicenses, ",");
		}
		return ELicenseType.UNDEFINED.toString();
	}

	/**
	 * Color precedence differs from the label: a customer-license match wins over a defined
	 * license type, so a file can be labelled with its license type yet drawn light gray, and a
	 * missing entry is white.
	 */
	private Color determineColor(LicenseInfoElement licenseInfo) {
		if (licenseInfo == null) {
			return Color.WHITE;
		}
		if (StringUtils.containsOneOf(licenseInfo.getComment(), customerLicenses)) {
			return Color.LIGHT_GRAY;
		}
		if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			return licenseInfo.getLicenseType().getColor();
		}
		return ELicenseType.UNDEFINED.getColor();
	}

}
