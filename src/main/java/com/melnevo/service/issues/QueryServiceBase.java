/*
 * Gives query-based services shared helpers on top of ApiBase. A query string is run against a
 * keyed history index at a given timestamp, with stored-query preprocessing, and parse or compile
 * errors become HTTP 400 responses whose body is a QueryParserFailure that locates the bad text.
 * The issue helper runs such a query now, looks up each resulting id in the history index and
 * drops ids with no issue. Static helpers validate a query by parsing alone and produce
 * autocompletion suggestions, and IssueQueryResult is the paged response payload.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.service.requirements_tracing.references.ReferenceResolvedSpecItem;
import com.melnevo.service.testgap.UserResolvedMelnevoIssueWithTgaInfo;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.issue.QueryReferencePreprocessor;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

public class QueryServiceBase extends ApiBase {

	protected <T, U extends Comparable<U>, S extends SerializationBasedValueIndex<StoredQueryDescriptor> & IProjectIndex> List<U> performQueryNowWithErrorHandling(
			String query,
			QueryableEntityUtils.KeyContext<U> keyContext,
			IKeyedObjectIndex<T> historyIndex,
			Class<S> queryIndexClass) throws StorageException {
		// The current wall-clock time in milliseconds is used as the query timestamp.
		return performQueryWithErrorHandling(query, keyContext, historyIndex, System.currentTimeMillis(),
				queryIndexClass);
	}

	protected <T, U extends Comparable<U>, S extends SerializationBasedValueIndex<StoredQueryDescriptor> & IProjectIndex> List<U> performQueryWithErrorHandling(
			String query,
			QueryableEntityUtils.KeyContext<U> keyContext,
			IKeyedObjectIndex<T> historyIndex,
			long timestamp,
			Class<S> queryIndexClass) throws StorageException {
		try {
			// The preprocessing context pairs the service info with the given stored-query index
			// class, so the query is preprocessed with that index.
			return QueryableEntityUtils.performQueryWithEmptyHandling(
					query, keyContext, historyIndex, timestamp,
					QueryableEntityUtils.QueryPreprocessorContext.of(serviceInfo, queryIndexClass));
		} catch (QueryParsingException e) {
			// The failure body reports where the offending token sits, and the caller gets a 400
			// rather than a server error.
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
					.entity(getFailureFromParsingException(e, query)).build());
		} catch (QueryCompilationException e) {
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
					.entity(getFailureFromCompilationException(e, query)).build());
		}
	}

	protected @NonNull List<MelnevoIssue> performIssueQuery(String query, IssueHistoryIndex issueHistoryIndex)
			throws StorageException {
		// Issue keys for the key context come from IssueIndex, while the query runs against the
		// history index passed in, and the resulting internal ids are converted with
		// fromInternalId.
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		List<MelnevoIssue.MelnevoIssueId> issueIds = performQueryNowWithErrorHandling(
				query, new QueryableEntityUtils.KeyContext<>(issueIndex::getAllKeys,
						MelnevoIssue.MelnevoIssueId::fromInternalId),
				issueHistoryIndex, IssueQueryIndex.class);

		// Each id is looked up in the history index, and a StorageException propagates; ids that
		// yield null are removed, so the list can be shorter than the id list.
		List<MelnevoIssue> issues = CollectionUtils.mapWithException(issueIds, issueHistoryIndex::getById);
		return CollectionUtils.filter(issues, Objects::nonNull);
	}

	/**
	 * Validates, whether the given query is a valid issue query based on the query index.
	 */
	public static boolean validateQuery(
			String query,
			SerializationBasedValueIndex<StoredQueryDescriptor> queryIndex) throws StorageException {
		try {
			// Only parsing is done, with stored-query references handled by the preprocessor; a
			// QueryParsingException means false, and a StorageException propagates.
			QueryParser.parse(query, List.of(new QueryReferencePreprocessor(queryIndex)));
			return true;
		} catch (QueryParsingException e) {
			return false;
		}
	}

	/**
	 * Returns the autocompletion suggestions for the given query term and index.
	 */
	protected static <T> AutocompletionResult getAutocompletionSuggestions(
			IKeyedObjectIndex<T> historyIndex,
			String query, SerializationBasedValueIndex<StoredQueryDescriptor> queryIndex) throws StorageException {

		// Suggests currentUser() as a value for the assignee and author fields.
		Map<String, List<String>> replacements = new HashMap<>();
		replacements.put("assignee", Collections.singletonList("currentUser()"));
		replacements.put("author", Collections.singletonList("currentUser()"));

		// Names of stored queries, taken from the query index keys, are offered as values for the
		// query field.
		IndexAutocompleter autocompleter = new IndexAutocompleter(historyIndex,
				replacements, Map.of("query", queryIndex.getAllKeys()), 10);
		return autocompleter.getSuggestions(query);
	}

	private static QueryParserFailure getFailureFromParsingException(
			QueryParsingException e,
			String queryString) {
		// Both positions stay null when the exception carries no token, which the record's
		// nullable fields allow.
		Integer startPosition = null;
		Integer endPosition = null;
		if (e.getToken().isPresent()) {
			startPosition = e.getToken().get().getPosition();
			String text = e.getToken().get().getText();
			// The end lies just past the token, so a token at position 6 with text foo gives the
			// range 6 to 9.
			endPosition = startPosition + text.length();
		}
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	private static QueryParserFailure getFailureFromCompilationException(
			QueryCompilationException e,
			String queryString) {
		String text = e.getText();
		// The compile error carries no position, so the first occurrence of its text is used. For
		// the query assignee = x and foo with text foo this gives 17 to 20, and text not found in
		// the query gives a start of -1.
		int startPosition = queryString.indexOf(text);
		Integer endPosition = startPosition + text.length();
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	/**
	 * Serialized as the 400 body and exported to TypeScript; the positions are nullable because
	 * parse errors without a token give none.
	 */
	@ExportToTypeScript
	public static record QueryParserFailure(
			/**
			 * see {@link #message()}
			 */
			@JsonProperty("message") String message,
			/**
			 * see {@link #startPosition()}
			 */
			@JsonProperty("startPosition") @Nullable Integer startPosition,
			/**
			 * see {@link #endPosition()}
			 */
			@JsonProperty("endPosition") @Nullable Integer endPosition,
			/**
			 * see {@link #query()}
			 */
			@JsonProperty("query") String query) {
	}

	/** Stores the result of an issue query. */
	@ExportToTypeScript
	protected static class IssueQueryResult {
		/** The total size of the result. */
		@JsonProperty("resultSize")
		private final int resultSize;

		/** The resulting issues. */
		@JsonProperty("issues")
		@JsonIgnoreProperties("description")
		private final @ExportAsType("UserResolvedMelnevoIssue[] | ReferenceResolvedSpecItem[] | UserResolvedMelnevoIssueWithTgaInfo[]") List<MelnevoIssue> issues = new ArrayList<>();

		/** The next start index to be used for the query. */
		@JsonProperty("nextStartIndex")
		private final int nextStartIndex;

		/**
		 * The raw List cast lets this list into the MelnevoIssue-typed field without a
		 * compile-time element check. The JSON type is declared by ExportAsType instead.
		 */
		public static IssueQueryResult ofIssues(
				int resultSize,
				List<UserResolvedMelnevoIssue> issues,
				int nextStartIndex) {
			return new IssueQueryResult(resultSize, (List) issues, nextStartIndex);
		}

		public static IssueQueryResult ofIssuesWithTga(int resultSize, List<UserResolvedMelnevoIssueWithTgaInfo> issues, int nextStartIndex) {
			// No cast is needed here, because the TGA issue type already fits the constructor's
			// list of MelnevoIssue subtypes.
			return new IssueQueryResult(resultSize, issues, nextStartIndex);
		}
		
		public static IssueQueryResult ofSpecItems(
				int resultSize,
				List<ReferenceResolvedSpecItem> specItems,
				int nextStartIndex) {
			// Spec items go in through the same raw cast as ofIssues, and their element type is
			// again declared only by ExportAsType.
			return new IssueQueryResult(resultSize, (List) specItems, nextStartIndex);
		}

		/**
		 * The elements are copied into the field's own list, so later changes to the caller's list
		 * do not show. resultSize and nextStartIndex are stored as given and need not match the
		 * number of issues held.
		 */
		private IssueQueryResult(int resultSize, List<? extends MelnevoIssue> issues, int nextStartIndex) {
			this.resultSize = resultSize;
			this.nextStartIndex = nextStartIndex;
			this.issues.addAll(issues);
		}
	}
}
