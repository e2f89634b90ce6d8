package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * This class allows to download the service log as a matrix of services and
 * users.
 */
@ASolmeRioService(id = "service-user-matrix-log", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows downloading the user-service-matrix as a file.")
public class ServiceUserMatrixLogDownloadService
		extends LogDownloadServiceBase<ShortServiceLog, DetailedServiceLog> {

	/** Delimiter per entry */
	private static final String DELIMITER = ";";

	/** Pattern matching the project prefix p/<project>/ */
	private static final Pattern REMOVE_PROJECT_PREFIX_PATTERN = Pattern.compile("p/.*?/");

	/** Pattern matching the rest of the path from a slash on, if it contains no dot */
	private static final Pattern REMOVE_REST_OF_PATH_PATTERN = Pattern.compile("/[^.]*$");

	@Override
	protected void writeEntries(LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> index, PrintWriter writer,
			List<ShortServiceLog> logEntries) throws StorageException {

		// Columns are the users from the index plus every username found in the entries. Users
		// without entries get a column of zeros, and usernames missing from the index still
		// appear.
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		// collecting usernames
		Set<String> users = new HashSet<>();
		users.addAll(userIndex.getAllKeys());
		for (ShortServiceLog singleEntry : logEntries) {
			// cannot only use users from the index here, as the
			// username is used in the log entries, and mapping users onto
			// usernames is an unneeded overhead.
			users.add(singleEntry.getUsername());
		}

		List<String> usernames = new ArrayList<>(users);
		// Sorting gives a stable column order that matches the header line.
		Collections.sort(usernames);

		// creating user service matrix
		TwoDimHashMap<String, String, Integer> userServiceMatrix = createServiceUserMatrix(logEntries, usernames);

		// writing username as first line
		writer.print("Target/User");
		for (String username : usernames) {
			writer.print(DELIMITER + username);
		}
		writer.println();

		for (String serviceName : userServiceMatrix.getFirstKeys()) {

			writer.print(serviceName);
			for (String username : usernames) {
				// This value is never null. Every row is zero-filled for all usernames when its
				// service is first seen, and every entry's username is among them.
				writer.print(DELIMITER + userServiceMatrix.getValue(serviceName, username));

			}
			writer.println();
		}
	}

	/** Create a service user matrix as 2D Hashmap */
	private static TwoDimHashMap<String, String, Integer> createServiceUserMatrix(List<ShortServiceLog> logEntries,
			List<String> usernames) {
		TwoDimHashMap<String, String, Integer> serviceUserMatrix = new TwoDimHashMap<>();
		for (ShortServiceLog singleEntry : logEntries) {
			String service = singleEntry.getTarget();
			// For example, "p/foo/findings/x" becomes "findings/x" and then "findings". A trailing
			// part containing a dot, as in "a/b.c", is kept.
			service = REMOVE_PROJECT_PREFIX_PATTERN.matcher(service).replaceAll("");
			service = REMOVE_REST_OF_PATH_PATTERN.matcher(service).replaceAll("");

			String username = singleEntry.getUsername();
			// This is only false when a service is seen for the first time, because that step
			// fills its row for every username.
			if (!serviceUserMatrix.containsKey(service, username)) {
				for (String key : usernames) {
					serviceUserMatrix.putValue(service, key, 0);
				}
			}

			// This counts one request per entry for that service and user.
			serviceUserMatrix.putValue(service, username,
					serviceUserMatrix.getValue(service, username) + 1);
		}
		return serviceUserMatrix;
	}

	@Override
	protected LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> getLogIndex(ELogLevel minLogLevel, String project)
			throws StorageException {
		// All service log indexes are read. The project parameter is ignored.
		return new LogIndexesWrapper<>(
				LogServiceUtils.getAllServiceLogIndexes(getServiceInfo().getIndexLayer()), minLogLevel);
	}

	/**
	 * This always returns true, so with includeMatches false any non-empty regex removes every
	 * entry.
	 */
	@Override
	protected boolean logEntryMatchesRegex(Pattern regex, ShortServiceLog entry) {
		// entries are never checked for regex here
		return true;
	}

	@Override
	protected String getExportedFilename() {
		return "MelnevoServiceUserMatrixLogExport";
	}

}
