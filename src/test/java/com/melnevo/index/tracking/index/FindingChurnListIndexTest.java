package com.melnevo.index.tracking.index;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevo.index.tracking.FindingChurnList;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the rollback of the churn lists by commit. */
class FindingChurnListIndexTest {

	/** A rollback removes the churn of the commits after the branch's timestamp, on that branch only. */
	@Test
	void rollbackRemovesLaterCommitsOfTheBranch() throws Exception {
		FindingChurnListIndex index = new FindingChurnListIndex(new InMemoryStore());
		CommitDescriptor kept = new CommitDescriptor("main", 10);
		CommitDescriptor rolledBack = new CommitDescriptor("main", 20);
		CommitDescriptor otherBranch = new CommitDescriptor("feature", 30);
		for (CommitDescriptor commit : new CommitDescriptor[] { kept, rolledBack, otherBranch }) {
			index.setEntry(new FindingChurnList(commit));
		}

		index.performRollback(Map.of("main", 10L), UUID.randomUUID());

		assertNotNull(index.getEntry(kept));
		assertNull(index.getEntry(rolledBack));
		assertNotNull(index.getEntry(otherBranch));
	}
}
