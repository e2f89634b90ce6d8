package org.solmerio.engine.index.configuration.model;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Context that is provided to
 * {@link ConfigurationBase#init(ConfigurationInitializationContext)}.
 */
public class ConfigurationInitializationContext {

	/**
	 * The name of the user that performs the initialisation. Will be empty, if no
	 * user is logged in (e.g. during unit tests).
	 */
	private final Optional<String> username;

	/** The index layer to access persisted data. */
	private final IndexLayer indexLayer;

	/** Provider for external credentials. */
	private final IExternalCredentialsProvider externalCredentialsProvider;

	/** The reason for initializing the configuration. */
	private final EInitializationReason reason;

	/**
	 * Creates a new context with the username empty and initialization reason
	 * {@link EInitializationReason#OTHER}
	 */
	public ConfigurationInitializationContext(IndexLayer indexLayer, IExternalCredentialsProvider accountsService) {
		// Leaves the username empty and uses reason OTHER.
		this(Optional.empty(), indexLayer, accountsService, EInitializationReason.OTHER);
	}

	/**
	 * Constructor for the context.
	 *
	 * @param username                       the name of the user that performs the
	 *                                       initialisation. Will be empty, if no
	 *                                       user is logged in (e.g. during unit
	 *                                       tests).
	 * @param indexLayer                     the index layer to access persisted
	 *                                       data.
	 * @param externalCredentialsProvider    provider for external credentials.
	 * @param initializationReason           the reason for the initialization.
	 */
	public ConfigurationInitializationContext(Optional<String> username, IndexLayer indexLayer,
			IExternalCredentialsProvider externalCredentialsProvider,
			EInitializationReason initializationReason) {
		// Values are stored as given, without null checks.
		this.username = username;
		this.indexLayer = indexLayer;
		this.externalCredentialsProvider = externalCredentialsProvider;
		reason = initializationReason;
	}

	/**
	 * @see #username
	 */
	public Optional<String> getUsername() {
		return username;
	}

	/**
	 * Reopen the global storage system to read the newest state.
	 *
	 * @see #indexLayer
	 */
	public GlobalStorageSystem getGlobalStorageSystem() throws StorageException {
		// Opens the storage system anew on every call instead of caching it, so each call sees the
		// newest persisted state.
		return indexLayer.openGlobalStorageSystem();
	}

	/**
	 * @see #externalCredentialsProvider
	 */
	public IExternalCredentialsProvider getExternalCredentialsProvider() {
		return externalCredentialsProvider;
	}

	/**
	 * @see #reason
	 */
	public EInitializationReason getReason() {
		return reason;
	}

	/**
	 * @see #indexLayer
	 */
	public IndexLayer getIndexLayer() {
		// Unlike getGlobalStorageSystem, this returns the layer itself and opens nothing.
		return indexLayer;
	}

	/** Description of reason for the initialization. */
	public enum EInitializationReason {
		/** In the process of project creation. */
		PROJECT_CREATION,
		/** In the process of project reanalysis. */
		PROJECT_REANALYSIS,
		/** In the process of project backup creation. */
		BACKUP,
		/** Other initialization reason like deserialization. */
		OTHER
	}
}
