package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for the GitHub integration. */
public class GitHubUtils {

	/** The authenticator of users that log in via GitHub; they have no password. */
	public static final String GITHUB_AUTHENTICATOR = "GitHubOAuth";

	/** Returns the hash under which Gravatar serves the picture of the e-mail address. */
	public static String getGravatarHash(String email) {
		return DigestUtils.md5Hex(StringUtils.emptyIfNull(email).trim().toLowerCase(Locale.ROOT));
	}

	/** Returns the only GitHub connector of the project, or empty if it has none or several. */
	public static Optional<ConnectorConfiguration> getSingleGithubConnector(ProjectConfiguration projectConfiguration) {
		List<ConnectorConfiguration> connectors = projectConfiguration
				.getConnectorsByName(ERepositoryConnector.GITHUB.getReadableName());
		if (connectors.size() != 1) {
			return Optional.empty();
		}
		return Optional.of(connectors.get(0));
	}

	/** Returns all configured GitHub Apps. */
	public static List<GitHubApplicationDescription> loadAllConfiguredApplications(ServerOptionIndex optionIndex)
			throws StorageException {
		List<GitHubApplicationDescription> result = new ArrayList<>();
		for (IOption option : ServerOptionRegistry
				.getServerMultiOptionAll(GitHubApplicationDescription.OPTION_ID, optionIndex).values()) {
			if (option instanceof GitHubApplicationDescription) {
				result.add((GitHubApplicationDescription) option);
			}
		}
		return result;
	}

	/**
	 * Returns the configured GitHub App with the ID on the server (any server if the server URL is empty).
	 *
	 * @param exceptionCreator
	 *            creates the exception thrown if there is no such app.
	 */
	public static GitHubApplicationDescription loadConfiguredApplication(String appId, String serverUrl,
			ServerOptionIndex optionIndex, Function<String, ? extends RuntimeException> exceptionCreator)
			throws StorageException {
		for (GitHubApplicationDescription description : loadAllConfiguredApplications(optionIndex)) {
			if (description.appId.equals(appId)
					&& (StringUtils.isEmpty(serverUrl) || description.serverUrl.equals(serverUrl))) {
				return description;
			}
		}
		throw exceptionCreator.apply("No GitHub App " + appId + " is configured for " + serverUrl);
	}

	/** Exchanges the code of an OAuth login for the access token of the user. */
	public static String requestAccessToken(String code, GitHubApplicationDescription description)
			throws ServiceCallException {
		String body = "client_id=" + encode(description.clientId) + "&client_secret="
				+ encode(description.clientSecret) + "&code=" + encode(code);
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(description.serverUrl + "login/oauth/access_token"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body));
		try {
			JsonNode answer = GitHubRequestClient.MAPPER.readTree(GitHubRequestClient.send(request).body());
			if (!answer.hasNonNull("access_token")) {
				throw new ServiceCallException("GitHub refused the login: " + answer.path("error_description").asText());
			}
			return answer.get("access_token").asText();
		} catch (IOException e) {
			throw new ServiceCallException("Invalid answer of GitHub to the token request", e);
		}
	}

	/** URL-encodes the value. */
	private static String encode(String value) {
		return URLEncoder.encode(StringUtils.emptyIfNull(value), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the user the access token belongs to and stores the token for it. An unknown GitHub user is created if
	 * the app allows it (and added to its groups for new users, which must exist); otherwise the result is empty.
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, String serverUrl,
			GitHubApplicationDescription description, UserIndex userIndex, UserGroupIndex groupIndex,
			OAuthTokenIndex oAuthTokenIndex, IMessageBroker messageBroker) throws StorageException, ServiceCallException,
			AuthenticationEntityNotFoundException, AuthenticationToolClientException {
		JsonNode gitHubUser = new GitHubRequestClient(accessToken, serverUrl).getAuthenticatedUser();
		String login = gitHubUser.path("login").asText();
		if (StringUtils.isEmpty(login)) {
			throw new AuthenticationToolClientException("GitHub named no user for the access token.");
		}
		User user = userIndex.getUser(login);
		if (user == null) {
			if (!description.autoCreateUsers) {
				return Optional.empty();
			}
			String email = gitHubUser.path("email").asText("");
			String name = gitHubUser.path("name").asText(login);
			int lastSpace = name.lastIndexOf(' ');
			String firstName = lastSpace < 0 ? name : name.substring(0, lastSpace);
			String lastName = lastSpace < 0 ? "" : name.substring(lastSpace + 1);
			user = new User(login, firstName, lastName, email, GITHUB_AUTHENTICATOR);
			user.setUsesGravatar(true);
			user.setGravatarHash(getGravatarHash(email));
			List<String> groupNames = StringUtils.splitToList(description.newUserGroup, ",").stream()
					.map(String::trim).filter(group -> !group.isEmpty()).toList();
			for (String groupName : groupNames) {
				if (groupIndex.getUserGroup(groupName) == null) {
					throw new AuthenticationEntityNotFoundException(
							"The group " + groupName + " for new GitHub users does not exist.");
				}
			}
			UserGroupUtils.addUserToGroups(user, groupNames, groupIndex);
			userIndex.setUser(user, messageBroker);
		}
		oAuthTokenIndex.setUserOAuthToken(new OAuthTokenIndex.OAuthToken(accessToken, login));
		return Optional.of(user);
	}
}
