package com.melnevo.index.external.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;

/** Tests the life cycle of external upload sessions as the upload services and the integration job use it. */
class ExternalAnalysisImportSessionIndexTest {

	private static final CommitDescriptor COMMIT = new CommitDescriptor("main", 1000);

	/**
	 * Uploads of a session are kept by its commit; a committed session is scheduled for integration once only, and a
	 * deleted one loses its data and is no longer open.
	 */
	@Test
	void sessionLifeCycle() throws Exception {
		ExternalAnalysisImportSessionIndex index = new ExternalAnalysisImportSessionIndex(new InMemoryStore());
		ExternalAnalysisSessionInfo session = index.createSessionInfoForCommit(COMMIT, "user", "message", "part",
				false);
		assertEquals(session.getSessionId(), index.getSessionIdByCommit(COMMIT));
		assertTrue(index.getSessionInfo(session.getSessionId()).orElseThrow().isOpen());

		ExternalAnalysisImportInfos upload = new ExternalAnalysisImportInfos();
		upload.addInfo(new ExternalAnalysisImportInfoFindings("a.java", List.of()));
		index.insertAndMergeImportInfos(session, List.of(upload, upload));
		index.insertImportInfos(session, List.of(upload));
		assertEquals(2, index.getImportInfos(COMMIT).size());
		assertEquals(2, index.getImportInfos(COMMIT).get(0).getInfos().size());

		assertFalse(index.markSessionAsScheduled(session), "an open session is not scheduled");
		session.setCommitted();
		index.setSessionInfo(session.getSessionId(), session);
		assertTrue(index.markSessionAsScheduled(session));
		assertFalse(index.markSessionAsScheduled(session));

		index.deleteCommit(COMMIT);
		index.deleteSession(session.getSessionId());
		assertTrue(index.getImportInfos(COMMIT).isEmpty());
		assertNull(index.getSessionIdByCommit(COMMIT));
		assertFalse(index.getSessionInfo(session.getSessionId()).orElseThrow().isOpen());
	}
}
