package org.solmerio.engine.persistence.distribution;

/** Delivers messages to the listeners of named channels and keeps named counters. */
public interface IMessageBroker {

	/** Sends the message to all listeners of the channel. */
	void sendMessage(String channel, String message);

	/** Registers a listener for the channel. */
	void registerListener(String channel, IMessageListener listener);

	/** Returns the value of the counter with the given name (0 for a new counter). */
	long getCounterValue(String name);

	/** Sets the counter with the given name to 0. */
	void resetCounterValue(String name);

	/** Returns the value of the counter with the given name and increments it. */
	long getAndIncrementCounterValue(String name);
}
