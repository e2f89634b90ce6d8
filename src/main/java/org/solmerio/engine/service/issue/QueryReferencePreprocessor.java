/*
 * Expands references to stored queries into query text before parsing. resolve tokenizes the
 * query, looks for the three tokens field, "=" and name, fetches the named stored query and
 * resolves its text recursively. It then splices the result in place of the reference, copying the
 * text between references unchanged. The list of names being resolved is shared down the
 * recursion, so a reference back to a query still being expanded throws.
 */
package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.parser.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryToken.EType;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Replaces references to stored queries (<code>query = name</code> or <code>query = "name"</code>) by the
 * parenthesized stored query, resolving references within stored queries as well.
 */
public class QueryReferencePreprocessor implements IQueryPreprocessor {

	/** The field that references a stored query. */
	public static final String QUERY_FIELD = "query";

	/** The stored queries by name. */
	private final SerializationBasedValueIndex<StoredQueryDescriptor> queryIndex;

	/** Constructor. */
	public QueryReferencePreprocessor(SerializationBasedValueIndex<StoredQueryDescriptor> queryIndex) {
		this.queryIndex = queryIndex;
	}

	/** {@inheritDoc} */
	@Override
	public String preprocess(String query) throws QueryParsingException, StorageException {
		return resolve(query, new ArrayList<>());
	}

	/** Resolves the references in the query; the names of the queries being resolved guard against cycles. */
	private String resolve(String query, List<String> resolving) throws QueryParsingException, StorageException {
		List<QueryToken> tokens = QueryParser.tokenize(query);
		StringBuilder result = new StringBuilder();
		int copiedUpTo = 0;
		// The loop needs three tokens from i, so a query with fewer than three comes back
		// unchanged through the final append.
		for (int i = 0; i + 2 < tokens.size(); i++) {
			QueryToken field = tokens.get(i);
			QueryToken operator = tokens.get(i + 1);
			QueryToken value = tokens.get(i + 2);
			if (field.getType() != EType.WORD || !QUERY_FIELD.equalsIgnoreCase(field.getText())
					|| operator.getType() != EType.OPERATOR || !"=".equals(operator.getText())
					|| (value.getType() != EType.WORD && value.getType() != EType.STRING)) {
				continue;
			}
			String name = value.getText();
			if (resolving.contains(name)) {
				throw new QueryParsingException("Cyclic reference to stored query " + name, value);
			}
			StoredQueryDescriptor storedQuery = null;
			// With no index, every reference ends as an unknown stored query.
			if (queryIndex != null) {
				storedQuery = queryIndex.getValue(name);
			}
			if (storedQuery == null) {
				throw new QueryParsingException("Unknown stored query " + name, value);
			}
			// The name is pushed and popped around the recursion, so two sibling references to the
			// same query are not mistaken for a cycle.
			resolving.add(name);
			String resolved = resolve(storedQuery.getQuery(), resolving);
			resolving.remove(resolving.size() - 1);

			// The expansion is wrapped in parentheses so it stays one operand within the
			// surrounding query.
			result.append(query, copiedUpTo, field.getPosition()).append('(').append(resolved).append(')');
			copiedUpTo = value.getPosition() + value.getText().length();
			// The string token's text leaves out its two quotes; a value at position 8 with text
			// length 2 ends the copy at 12.
			if (value.getType() == EType.STRING) {
				copiedUpTo += 2;
			}
			// Skips the operator and value, so the name is not examined again as a field.
			i += 2;
		}
		return result.append(query.substring(copiedUpTo)).toString();
	}
}
