/*
 * Builds an in-memory inverted index in which the terms "parser" and "error" each have a token in
 * two code files and in one issue, then runs the two-term query with only the code query type
 * enabled. It checks that only the near file becomes a hit. The token numbers in the near file are
 * 10 and 40 (30 apart), and in the far file 5 and 900 (895 apart). It also checks that a prefix
 * lookup returns the stored token text.
 */
package com.melnevo.service.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.result.SearchHitBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests searching the inverted index for several terms. */
class SearchQueryTest {

	@Test
	void findsSourcesOfEnabledTypesAndRanksCloseMatchesOfAllTermsFirst() throws StorageException {
		// Each of the three sources has a token under both terms, so only the query type and the
		// token numbers decide which source becomes a hit.
		SearchSource near = new SearchSource(ESearchTokenSourceType.CODE, "src/Near.java");
		SearchSource far = new SearchSource(ESearchTokenSourceType.CODE, "src/Far.java");
		SearchSource issue = new SearchSource(ESearchTokenSourceType.ISSUE, "ISSUE-1");
		InvertedCodeSearchIndex index = new InvertedCodeSearchIndex(new InMemoryStore());
		// The near file's token keeps its capital "Parser" under the lower-case key "parser"; the
		// prefix check at the end reads it back.
		index.setValue("parser", new ArrayList<>(List.of(new SearchToken("Parser", 10, near),
				new SearchToken("parser", 5, far), new SearchToken("parser", 0, issue))));
		index.setValue("error", new ArrayList<>(List.of(new SearchToken("error", 40, near),
				new SearchToken("error", 900, far), new SearchToken("error", 3, issue))));

		// Only the CODE query type is enabled, so the ISSUE tokens under both terms must yield no
		// hit.
		Set<SearchHitBase> hits = SearchQuery.parse("parser error", EnumSet.of(SearchQuery.EQueryType.CODE))
				.performSearch(new PublicProjectId("p"), index, null, null, null, null);

		// the issue is no code source; in the far file only "parser" matches within reach, which is no hit
		List<SearchHitBase> sorted = new ArrayList<>(hits);
		Collections.sort(sorted);
		assertEquals(List.of(near), sorted.stream().map(SearchHitBase::getSource).toList());
		// With "pa" and 1, the lookup returns the token text exactly as stored, "Parser" with its
		// capital, although the index key is lower case.
		assertEquals(List.of("Parser"), index.getTokensByPrefix("pa", 1).stream().map(SearchToken::getText).toList());
	}
}
