/*
 * Checks that FindingsBlacklistFilter returns only the findings that its blacklisting option
 * selects from a blacklist keyed by finding ID. Three findings are used: a is tolerated, b is a
 * false positive and c is not listed. Each option (EXCLUDED, ONLY, ONLY_FALSE_POSITIVES) is run
 * over the same input.
 */
package com.melnevo.index.findings.calculation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the blacklist filtering of findings. */
class FindingsBlacklistFilterTest {

	/**
	 * The order a, b, c is fixed, and the expected ID lists depend on it.
	 */
	private static final List<TrackedFinding> FINDINGS = List.of(finding("a"), finding("b"), finding("c"));

	/** The counts cover all given findings, whichever option selects the returned ones. */
	@Test
	void countsAllAndKeepsSelected() {
		PairList<String, FindingBlacklistInfo> blacklist = new PairList<>();
		blacklist.add("a", info("a", EFindingBlacklistType.TOLERATION));
		blacklist.add("b", info("b", EFindingBlacklistType.FALSE_POSITIVE));

		// Only c is returned. The counts still give one non-blacklisted (c), one tolerated (a) and
		// one false positive (b), so they cover every input finding.
		FindingsWithCount excluded = new FindingsBlacklistFilter(EBlacklistingOption.EXCLUDED, blacklist)
				.applyBlacklistFilter(FINDINGS);
		assertEquals(List.of("c"), ids(excluded));
		assertEquals(1, excluded.getNonBlacklistedFindingsCount());
		assertEquals(1, excluded.getToleratedFindingsCount());
		assertEquals(1, excluded.getFalsePositivesCount());

		assertEquals(List.of("a", "b"),
				ids(new FindingsBlacklistFilter(EBlacklistingOption.ONLY, blacklist).applyBlacklistFilter(FINDINGS)));
		// Tolerated a is dropped; only the false positive b remains.
		assertEquals(List.of("b"), ids(new FindingsBlacklistFilter(EBlacklistingOption.ONLY_FALSE_POSITIVES, blacklist)
				.applyBlacklistFilter(FINDINGS)));
	}

	private static List<String> ids(FindingsWithCount findings) {
		return findings.getFindings().stream().map(TrackedFinding::getId).toList();
	}

	private static TrackedFinding finding(String id) {
		// Every field except the ID is the same, so the blacklist keys alone set the findings
		// apart.
		return new TrackedFinding("Group", "Category", "message", new TextRegionLocation("a.java", -1, -1, 1, 1), id,
				new CommitDescriptor("main", 1), null);
	}

	private static FindingBlacklistInfo info(String id, EFindingBlacklistType type) {
		return new FindingBlacklistInfo(id, 1, "user", "rationale", type);
	}
}
