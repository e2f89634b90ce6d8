package org.solmerio.engine.service.issue;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.parser.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryNode;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryToken.EType;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs queries over the objects of an {@link IKeyedObjectIndex} (issues, specification items, tests). Before parsing,
 * references to stored queries are resolved and <code>currentUser()</code> is replaced by the name of the requesting
 * user. Issues created after the query's timestamp are not seen by it.
 */
public class QueryableEntityUtils {

	/** The function that stands for the name of the requesting user. */
	private static final String CURRENT_USER_FUNCTION = "currentUser";

	/**
	 * Returns the keys matching the query at the given time, sorted. An empty query matches all keys of the key
	 * context; otherwise only the matching keys that the key context also holds are returned.
	 */
	public static <T, U extends Comparable<U>> List<U> performQueryWithEmptyHandling(String query,
			KeyContext<U> keyContext, IKeyedObjectIndex<T> historyIndex, long timestamp,
			QueryPreprocessorContext preprocessorContext)
			throws QueryParsingException, QueryCompilationException, StorageException {
		List<U> keys = new ArrayList<>(keyContext.keySupplier().getKeys());
		if (!StringUtils.isEmpty(query) && !query.isBlank()) {
			Set<U> knownKeys = new HashSet<>(keys);
			keys = runIssueQuery(historyIndex, query, timestamp, keyContext.keyMapper(), preprocessorContext);
			keys.removeIf(key -> !knownKeys.contains(key));
		}
		keys.sort(null);
		return keys;
	}

	/** Returns the keys (mapped by the key mapper) of the objects currently matching the query. */
	public static <T, U> List<U> runIssueQueryNow(IKeyedObjectIndex<T> index, String query,
			Function<String, U> keyMapper, QueryPreprocessorContext preprocessorContext)
			throws QueryParsingException, QueryCompilationException, StorageException {
		return runIssueQuery(index, query, System.currentTimeMillis(), keyMapper, preprocessorContext);
	}

	/** Returns the keys (mapped by the key mapper) of the objects matching the query at the given time. */
	public static <T, U> List<U> runIssueQuery(IKeyedObjectIndex<T> index, String query, long timestamp,
			Function<String, U> keyMapper, QueryPreprocessorContext preprocessorContext)
			throws QueryParsingException, QueryCompilationException, StorageException {
		QueryNode node = QueryParser.parse(query, preprocessorContext.getPreprocessors());
		IKeyedObjectDescriber<T> describer = index.getDescriber();
		List<U> keys = new ArrayList<>();
		for (T object : index.getAllObjects()) {
			if (getCreationTime(object) <= timestamp && node.matches(object, describer)) {
				keys.add(keyMapper.apply(describer.getKey(object)));
			}
		}
		return keys;
	}

	/**
	 * Returns the number of issues matching the query over time: one point per creation time of a matching issue
	 * within the range, holding the number of matching issues created up to then. Issues created before the start
	 * are counted in a point at the start. An empty query counts all issues; a query that can not be parsed or compiled
	 * is a bad request.
	 */
	public static <T extends MelnevoIssue> PairList<Long, Double> getIssueTrend(IKeyedObjectIndex<T> historyIndex,
			String query, long start, long end, QueryPreprocessorContext preprocessorContext) throws StorageException {
		TreeMap<Long, Integer> createdCounts = new TreeMap<>();
		try {
			QueryNode node = StringUtils.isEmpty(query) || query.isBlank() ? null
					: QueryParser.parse(query, preprocessorContext.getPreprocessors());
			IKeyedObjectDescriber<T> describer = historyIndex.getDescriber();
			for (T issue : historyIndex.getAllObjects()) {
				if (issue.getCreated() <= end && (node == null || node.matches(issue, describer))) {
					createdCounts.merge(Math.max(start, issue.getCreated()), 1, Integer::sum);
				}
			}
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
		PairList<Long, Double> trend = new PairList<>();
		double count = 0;
		for (Map.Entry<Long, Integer> entry : createdCounts.entrySet()) {
			count += entry.getValue();
			trend.add(entry.getKey(), count);
		}
		return trend;
	}

	/** Returns the creation time of issues and 0 for other objects, which exist at any time. */
	private static long getCreationTime(Object object) {
		if (object instanceof MelnevoIssue issue) {
			return issue.getCreated();
		}
		return 0;
	}

	/** Supplies all keys of the queried entities. */
	@FunctionalInterface
	public interface IKeySupplier<U> {

		/** Returns the keys. */
		Collection<U> getKeys() throws StorageException;
	}

	/**
	 * The keys a query may return and how the keys of the queried index map to them.
	 *
	 * @param keySupplier
	 *            supplies all known keys
	 * @param keyMapper
	 *            maps a key of the queried index to a returned key
	 */
	public record KeyContext<U>(IKeySupplier<U> keySupplier, Function<String, U> keyMapper) {
	}

	/**
	 * What the preprocessors of a query need: the storage systems, the requesting user (for
	 * <code>currentUser()</code>) and the index of the stored queries.
	 */
	public record QueryPreprocessorContext(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User user,
			SerializationBasedValueIndex<StoredQueryDescriptor> queryIndex) {

		/** Creates the context for the service's project and user with the stored queries of the given index. */
		public static <S extends SerializationBasedValueIndex<StoredQueryDescriptor> & IProjectIndex> QueryPreprocessorContext of(
				IMelnevoServiceInfo serviceInfo, Class<S> queryIndexClass) throws StorageException {
			return new QueryPreprocessorContext(serviceInfo.getProjectStorageSystem(),
					serviceInfo.getGlobalStorageSystem(), serviceInfo.getUser(),
					serviceInfo.getProjectStorageSystem().openProjectIndex(queryIndexClass, null));
		}

		/** Returns the preprocessors to apply, in order. */
		public List<IQueryPreprocessor> getPreprocessors() {
			return List.of(new QueryReferencePreprocessor(queryIndex), this::replaceCurrentUser);
		}

		/** Replaces <code>currentUser()</code> by the quoted name of the user. */
		private String replaceCurrentUser(String query) throws QueryParsingException {
			List<QueryToken> tokens = QueryParser.tokenize(query);
			StringBuilder result = new StringBuilder();
			int copiedUpTo = 0;
			for (int i = 0; i + 2 < tokens.size(); i++) {
				QueryToken function = tokens.get(i);
				if (function.getType() != EType.WORD || !CURRENT_USER_FUNCTION.equalsIgnoreCase(function.getText())
						|| tokens.get(i + 1).getType() != EType.OPEN || tokens.get(i + 2).getType() != EType.CLOSE) {
					continue;
				}
				if (user == null) {
					throw new QueryParsingException(CURRENT_USER_FUNCTION + "() needs a logged-in user", function);
				}
				result.append(query, copiedUpTo, function.getPosition()).append('"').append(user.getUsername())
						.append('"');
				copiedUpTo = tokens.get(i + 2).getPosition() + 1;
				i += 2;
			}
			return result.append(query.substring(copiedUpTo)).toString();
		}
	}
}
