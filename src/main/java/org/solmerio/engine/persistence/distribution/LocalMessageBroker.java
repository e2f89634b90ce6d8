/*
 * Routes string messages to listeners and keeps named long counters, all in memory within this
 * process. Channels and counters are created on first use of a name, so no call fails for an
 * unknown name, and a new counter starts at zero.
 */
package org.solmerio.engine.persistence.distribution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link IMessageBroker} implementation that delivers messages and keeps counters in memory.
 */
public class LocalMessageBroker implements IMessageBroker {

	private final Map<String, Channel> channelsByName = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Executor used to deliver messages to the listeners asynchronously. Uses an unlimited thread pool.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final Map<String, AtomicLong> counters = Collections.synchronizedMap(new HashMap<>());

	@Override
	public void sendMessage(String channel, String message) {
		getOrCreateChannel(channel).send(message);
	}

	@Override
	public void registerListener(String channel, IMessageListener listener) {
		getOrCreateChannel(channel).register(listener);
	}

	private Channel getOrCreateChannel(String channel) {
		// computeIfAbsent on the synchronized wrapper runs under its lock, so concurrent first
		// calls for one name share a single Channel.
		return channelsByName.computeIfAbsent(channel, x -> new Channel());
	}

	private class Channel {

		private final List<IMessageListener> listeners = new ArrayList<>();

		public void send(String message) {
			synchronized (listeners) {
				for (IMessageListener listener : listeners) {
					// One task per listener, so send returns before listeners run and their order
					// is not fixed; a message sent before any registration reaches no one.
					executor.submit(() -> listener.receive(message));
				}
			}
		}

		public void register(IMessageListener listener) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}

		public void deregister(IMessageListener listener) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}
	}

	@Override
	public long getCounterValue(String name) {
		return getCounter(name).get();
	}

	@Override
	public void resetCounterValue(String name) {
		getCounter(name).set(0);
	}

	@Override
	public long getAndIncrementCounterValue(String name) {
		// Returns the prior value: a fresh counter yields 0, then reads 1.
		return getCounter(name).getAndIncrement();
	}

	private AtomicLong getCounter(String name) {
		return counters.computeIfAbsent(name, s -> new AtomicLong());
	}
}
