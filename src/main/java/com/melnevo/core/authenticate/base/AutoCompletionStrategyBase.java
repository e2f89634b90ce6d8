package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Completes user or group names from an authentication tool.
 *
 * @param <T>
 *            the type of the entities the tool returns.
 */
public abstract class AutoCompletionStrategyBase<T> {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the entities whose name starts with the input, at most limit many. */
	protected abstract List<T> findCompletions(String input, int limit) throws AuthenticationToolException;

	/** Returns the name of the entity. */
	protected abstract String getName(T entity);

	/**
	 * Returns the names completing the input. Unknown servers and invalid input are reported as exceptions, other
	 * failures of the tool are logged and yield no completions.
	 */
	public List<String> getAutoCompletionsAndHandleErrors(String input, int limit)
			throws AuthenticationEntityNotFoundException, AuthenticationToolClientException {
		List<String> result = new ArrayList<>();
		try {
			for (T entity : findCompletions(input, limit)) {
				result.add(getName(entity));
			}
		} catch (AuthenticationEntityNotFoundException | AuthenticationToolClientException e) {
			throw e;
		} catch (AuthenticationToolException e) {
			LOGGER.error("Could not retrieve auto-completions for '" + input + "': " + e.getMessage(), e);
		}
		return result;
	}
}
