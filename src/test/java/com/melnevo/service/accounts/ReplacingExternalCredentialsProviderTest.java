package com.melnevo.service.accounts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;

/** Tests replacing stored external credentials by edited ones, e.g. to check them before they are saved. */
class ReplacingExternalCredentialsProviderTest {

	private final Map<String, ExternalCredentials> stored = Map.of("git",
			new ExternalCredentials("git", "https://old.example", "old", "stored-secret", "Git"), "jira",
			new ExternalCredentials("jira", "https://jira.example", "j", "j-secret", "Jira"));

	/**
	 * The edited account replaces the stored one of its name; a masked password keeps the stored password; other
	 * accounts are the stored ones, and a null replacement hides the account.
	 */
	@Test
	void editedAccountReplacesStoredOne() throws Exception {
		ReplacingExternalCredentialsProvider provider = new ReplacingExternalCredentialsProvider(stored::get, "git",
				new ExternalCredentials("git", "https://new.example", "new", "_#_mskd_#_", "Git"));
		ExternalCredentials git = provider.getExternalCredentials("git");
		assertEquals("https://new.example", git.uri);
		assertEquals("new", git.username);
		assertEquals("stored-secret", git.password);
		assertEquals("j-secret", provider.getExternalCredentials("jira").password);

		provider = new ReplacingExternalCredentialsProvider(stored::get, "git",
				new ExternalCredentials("git", "https://new.example", "new", "typed", "Git"));
		assertEquals("typed", provider.getExternalCredentials("git").password);
		assertNull(new ReplacingExternalCredentialsProvider(stored::get, "git", null).getExternalCredentials("git"));
	}
}
