package com.melnevo.index.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/** Tests combining the finding churn of several commits into the churn of the range. */
class FindingChurnListTest {

	/** A finding added and removed within the range drops out; one removed and added again lies in changed code. */
	@Test
	void combinesChurnOfCommits() {
		TrackedFinding a = finding("a");
		TrackedFinding b = finding("b");
		TrackedFinding c = finding("c");
		FindingChurnList first = new FindingChurnList(new CommitDescriptor("main", 1), List.of(a), List.of(), List.of(b));
		FindingChurnList second = new FindingChurnList(new CommitDescriptor("main", 2), List.of(b, c), List.of(),
				List.of(a));

		FindingChurnList combined = FindingChurnList.combine(List.of(first, second));

		assertEquals(new CommitDescriptor("main", 2), combined.getCommit());
		assertEquals(List.of(c), combined.getAddedFindings());
		assertEquals(List.of(b), combined.getFindingsInChangedCode());
		assertEquals(List.of(), combined.getRemovedFindings());
	}

	private static TrackedFinding finding(String id) {
		return new TrackedFinding("Group", "Category", "message", new TextRegionLocation("a.java", -1, -1, 1, 1), id,
				new CommitDescriptor("main", 1), null);
	}
}
