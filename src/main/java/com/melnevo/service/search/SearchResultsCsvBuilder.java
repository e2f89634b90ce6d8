package com.melnevo.service.search;

import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.search.result.CodeResultInfo;
import com.melnevo.service.search.result.CommitResultInfo;
import com.melnevo.service.search.result.FileResultInfo;
import com.melnevo.service.search.result.IssueResultInfo;
import com.melnevo.service.search.result.SearchResult;

import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Responsible for turning {@link SearchService.SearchResultContainer} into CSV.
 */
class SearchResultsCsvBuilder {

	/**
	 * Exports the given {@link SearchService.SearchResultContainer} as CSV for the given query type.
	 *
	 * @param results The search results to export.
	 * @param source  The type of search results to export.
	 * @return The response containing the CSV data.
	 */
	static Response createCsv(SearchService.SearchResultContainer results, SearchQuery.EQueryType source)
			throws StorageException {
		Response response;
		switch (source) {
			case CODE:
				response = exportCodeResultsCsv(results);
				break;
			case FILES:
				response = exportFileResultsCsv(results);
				break;
			case COMMITS:
				response = exportCommitResultsCsv(results);
				break;
			case ISSUES:
				response = exportIssueResultsCsv(results);
				break;
			default:
				// Reached only by an EQueryType constant with no case above, so a new query type
				// fails loudly instead of yielding no response.
				throw new IncompatibleClassChangeError();
		}

		return response;
	}

	/** Exports the search results as CSV data. */
	private static Response exportIssueResultsCsv(SearchService.SearchResultContainer results) throws StorageException {
		return CsvServiceUtils.createCsvResponse("issue-results.csv", csvListWriter -> {
			csvListWriter.writeHeader("Project", "Issue Id", "Status", "Subject");
			for (SearchResult result : results.getResults()) {
				// Only the first info of each result is exported, and it must be an
				// IssueResultInfo; an empty info list or another info type throws at runtime.
				IssueResultInfo issueInfo = (IssueResultInfo) result.getInfos().get(0);
				csvListWriter.write(result.getProject(), issueInfo.getIssue().getId(),
						issueInfo.getIssue().getStatus(), issueInfo.getIssue().getSubject());
			}
		});
	}

	/** Exports the search results as CSV data. */
	private static Response exportCodeResultsCsv(SearchService.SearchResultContainer results) throws StorageException {
		return CsvServiceUtils.createCsvResponse("code-results.csv", csvListWriter -> {
			csvListWriter.writeHeader("Project", "File", "Content");
			for (SearchResult result : results.getResults()) {
				// As for issues, the first info must be a CodeResultInfo; the result URL fills the
				// File column.
				CodeResultInfo codeResultInfo = (CodeResultInfo) result.getInfos().get(0);
				csvListWriter.write(result.getProject(), result.getUrl(), codeResultInfo.getText());
			}
		});
	}

	/** Exports the search results as CSV data. */
	private static Response exportFileResultsCsv(SearchService.SearchResultContainer results) throws StorageException {
		return CsvServiceUtils.createCsvResponse("file-results.csv", csvListWriter -> {
			csvListWriter.writeHeader("Project", "Path");
			for (SearchResult result : results.getResults()) {
				// The first info must be a FileResultInfo, and only its path is written.
				FileResultInfo fileInfo = (FileResultInfo) result.getInfos().get(0);
				csvListWriter.write(result.getProject(), fileInfo.path);
			}
		});
	}

	/** Exports the search results as CSV data. */
	private static Response exportCommitResultsCsv(SearchService.SearchResultContainer results) throws StorageException {
		return CsvServiceUtils.createCsvResponse("commit-results.csv", csvListWriter -> {
			csvListWriter.writeHeader("Project", "Commit String", "Author", "Message");
			for (SearchResult result : results.getResults()) {
				// The first info must be a CommitResultInfo; commit, author and message all come
				// from its log entry.
				CommitResultInfo commitResultInfo = (CommitResultInfo) result.getInfos().get(0);
				csvListWriter.write(result.getProject(), commitResultInfo.logEntry().getCommit(),
						commitResultInfo.logEntry().getAuthor(), commitResultInfo.logEntry().getMessage());
			}
		});
	}
}
