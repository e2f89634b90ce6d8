package org.solmerio.engine.persistence.distribution;

/** Receives the messages sent to a channel of an {@link IMessageBroker}. */
public interface IMessageListener {

	/** Called for each message sent to the channel. */
	void receive(String message);
}
