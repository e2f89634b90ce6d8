package org.solmerio.engine.service;

import com.melnevo.index.repository.git.GitMainRepository;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleContextUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.run.worker.WorkerCluster;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.service.config.DatabaseConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * Starts the server: the bundles, the storage system, the index layer, the worker cluster with its periodic
 * maintenance jobs, and the service server.
 * <p>
 * The settings are read from the properties file given as first argument (default
 * <code>config/server.properties</code>); system properties of the same names take precedence. The number of
 * analysis workers is the setting <code>engine.workers</code> (default 2).
 */
public class ServerMain {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The bundle contexts, in the order in which they register their parts. */
	private static final List<Class<? extends BundleContextBase>> BUNDLE_CONTEXTS = List.of(
			org.solmerio.engine.persistence.BundleContext.class, org.solmerio.engine.index.BundleContext.class,
			com.melnevo.index.BundleContext.class, org.solmerio.engine.abap.BundleContext.class,
			org.solmerio.engine.controlflowgraph.BundleContext.class, org.solmerio.engine.service.BundleContext.class,
			com.melnevo.service.BundleContext.class);

	/** The settings of the server. */
	private final ServerConfiguration configuration;

	/** The index layer over the storage system. */
	private final IndexLayer indexLayer;

	/** The lock provider shared by the workers and the services. */
	private final LocalLockProvider lockProvider = new LocalLockProvider();

	/** The analysis workers with the periodic maintenance jobs. */
	private final WorkerCluster workerCluster;

	/** Closed when the server stops. */
	private final IStorageSystemProvider storageSystemProvider;

	/** The REST services. */
	private final ServiceServer serviceServer;

	/** Set once the server was stopped. */
	private final AtomicBoolean stopped = new AtomicBoolean();

	/** Starts the server. */
	public static void main(String[] args) throws Exception {
		ServerMain server = start(new File(args.length > 0 ? args[0] : "config/server.properties"));
		ShutdownManager.getInstance().addShutdownHook(server::stop);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
	}

	/** Starts the server with the settings of the given file. */
	public static ServerMain start(File settingsFile) throws Exception {
		return new ServerMain(ServerConfiguration.load(settingsFile));
	}

	private ServerMain(ServerConfiguration configuration) throws Exception {
		this.configuration = configuration;
		BUNDLE_CONTEXTS.forEach(BundleContextUtils::createBundleContext);

		int workerCount = configuration.getWorkerCount();
		DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
		storageSystemProvider = databaseConfiguration.getDatabaseType()
				.createStorageSystemProvider(databaseConfiguration, workerCount);
		IMessageBroker messageBroker = new LocalMessageBroker();
		indexLayer = new IndexLayer(storageSystemProvider, StorageCacheRegistry.createCacheProvider(messageBroker),
				messageBroker, databaseConfiguration.getStorageDirectory());
		indexLayer.saveGlobalIndexSchema(
				IndexSchema.builder().updateProjectEntries(GlobalSchemaRegistry.getInstance().getGlobalIndices()).build());
		UserUtils.createDefaultUser(indexLayer);
		GitMainRepository.setRepositoriesDirectory(new File(databaseConfiguration.getStorageDirectory(), "git"));

		workerCluster = new WorkerCluster(workerCount, configuration.toInstanceConfiguration(),
				ProcessIdManager.getProcessId());
		workerCluster.run(indexLayer, lockProvider);
		try {
			serviceServer = new ServiceServer(configuration);
			serviceServer.run(indexLayer, lockProvider);
		} catch (Exception e) {
			for (RunnableWithException<Exception> part : List.<RunnableWithException<Exception>> of(
					workerCluster::stop, storageSystemProvider::close)) {
				try {
					part.run();
				} catch (Exception suppressed) {
					e.addSuppressed(suppressed);
				}
			}
			throw e;
		}
	}

	/**
	 * Stops the server. Runs once, on the shutdown service's request (through the ShutdownManager) or when the process
	 * is ended.
	 */
	public void stop() {
		if (stopped.getAndSet(true)) {
			return;
		}
		LOGGER.info("Stopping the server");
		// Each part is stopped on its own, so a failure in one still lets the storage be closed.
		for (RunnableWithException<Exception> part : List.<RunnableWithException<Exception>> of(
				serviceServer::stopServer, workerCluster::stop, storageSystemProvider::close)) {
			try {
				part.run();
			} catch (Exception e) {
				LOGGER.error("Failed to stop cleanly: " + e.getMessage(), e);
			}
		}
	}

	/** Returns the settings of the server. */
	public ServerConfiguration getConfiguration() {
		return configuration;
	}

	/** Returns the index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the lock provider. */
	public LocalLockProvider getLockProvider() {
		return lockProvider;
	}

	/** Returns the worker cluster. */
	public WorkerCluster getWorkerCluster() {
		return workerCluster;
	}
}
