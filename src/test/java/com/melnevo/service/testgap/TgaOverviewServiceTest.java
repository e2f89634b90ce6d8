package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex.CoverageUploadTimeRange;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the upload time ranges of the coverage sources. */
class TgaOverviewServiceTest {

	/**
	 * Only uploads in the interval count, the newest upload of a partition is added if it lies in the interval, and a
	 * requested partition without uploads is listed empty.
	 */
	@Test
	void collectsUploadsInIntervalPerPartition() throws Exception {
		TestCoverageDeltaIndex deltaIndex = new TestCoverageDeltaIndex(new InMemoryStore());
		deltaIndex.addCoverageUpload("unit", 50);
		deltaIndex.addCoverageUpload("unit", 150);
		deltaIndex.addCoverageUpload("unit", 180);
		deltaIndex.addCoverageUpload("ui", 300);
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex = new ExternalResultsPartitionLastUpdateIndex(
				new InMemoryStore());
		lastUpdateIndex.setValue("unit", new CommitDescriptor("main", 200));
		lastUpdateIndex.setValue("ui", new CommitDescriptor("main", 300));

		Map<String, CoverageUploadTimeRange> ranges = TgaOverviewService.loadUploadTimeRangePerPartition(100,
				new CommitDescriptor("main", 250), List.of("unit", "ui", "typo"), deltaIndex, lastUpdateIndex);

		assertEquals(150, ranges.get("unit").getOldestUploadTimestamp());
		assertEquals(200, ranges.get("unit").getNewestUploadTimestamp());
		assertTrue(ranges.get("ui").hasNoCoverageUpload());
		assertTrue(ranges.get("typo").hasNoCoverageUpload());
	}

	/**
	 * A partition with coverage uploads is listed even if not requested, so a mistyped name shows; a partition with
	 * other uploads only is not.
	 */
	@Test
	void listsPartitionsWithCoverageBesideRequestedOnes() throws Exception {
		TestCoverageDeltaIndex deltaIndex = new TestCoverageDeltaIndex(new InMemoryStore());
		deltaIndex.addCoverageUpload("unit", 150);
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex = new ExternalResultsPartitionLastUpdateIndex(
				new InMemoryStore());
		lastUpdateIndex.setValue("unit", new CommitDescriptor("main", 150));
		lastUpdateIndex.setValue("findings", new CommitDescriptor("main", 200));

		Map<String, CoverageUploadTimeRange> ranges = TgaOverviewService.loadUploadTimeRangePerPartition(100,
				new CommitDescriptor("main", 250), List.of("unti"), deltaIndex, lastUpdateIndex);

		assertEquals(Set.of("unti", "unit"), ranges.keySet());
	}
}
