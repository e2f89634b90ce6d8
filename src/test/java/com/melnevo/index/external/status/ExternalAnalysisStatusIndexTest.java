/*
 * Tests ExternalAnalysisStatusIndex with status updates for three commits in two partitions, then
 * lists the uploads of one partition and the partition summaries. The status helper builds a
 * status with one partition and one UPLOADED step whose success flag the caller chooses.
 */
package com.melnevo.index.external.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the upload status by partition as the status service lists it. */
class ExternalAnalysisStatusIndexTest {

	/** Uploads are listed per partition in commit order with their latest step; partitions are counted. */
	@Test
	void listsUploadsByPartition() throws Exception {
		ExternalAnalysisStatusIndex index = new ExternalAnalysisStatusIndex(new InMemoryStore());
		// Commits are added out of timestamp order, 20 before 10, so the listing below must sort
		// them itself.
		index.updateStatus(status(new CommitDescriptor("main", 20), "p", false));
		index.updateStatus(status(new CommitDescriptor("main", 10), "p", true));
		index.updateStatus(status(new CommitDescriptor("main", 15), "q", true));

		// Commit 15 belongs to partition q, so it is left out although its timestamp lies between
		// those of p.
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> uploads = index.getCommitsForPartition("p");
		assertEquals(List.of(new CommitDescriptor("main", 10), new CommitDescriptor("main", 20)),
				uploads.getFirstList());
		// Entry 0 is commit 10, whose step succeeded.
		assertEquals(EExternalAnalysisProcessingStatus.UPLOADED, uploads.getSecondList().get(0).getStatus());
		// Entry 1 is commit 20, added with success false, so it reports errors.
		assertTrue(uploads.getSecondList().get(1).hasErrors());

		// p comes first with its two uploads, q second with one.
		List<ExternalAnalysisPartitionInfo> partitions = index.getPartitionInfos();
		assertEquals("p", partitions.get(0).getName());
		assertEquals(2, partitions.get(0).getUploadCount());
		assertEquals(1, partitions.get(1).getUploadCount());
	}

	private static ExternalAnalysisStatusInfo status(CommitDescriptor commit, String partition, boolean success) {
		ExternalAnalysisStatusInfo status = new ExternalAnalysisStatusInfo(commit, true, commit.getTimestamp());
		status.addPartition(partition);
		// The success flag is the only thing that differs between the steps, and it decides
		// whether the listed upload has errors.
		status.addProcessingStep(new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.UPLOADED,
				success));
		return status;
	}
}
