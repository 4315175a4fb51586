/*
 * Stand-in for the maker's messaging framework (com.adventnet.mfw.message.Messenger): topics with
 * subscribers in this JVM. The topic "PersistenceTopic" carries the persistence stand-in's changes:
 * its first subscriber hooks onto PersistenceImpl, which hands on every committed OperationInfo.
 */
package com.adventnet.mfw.message;

import com.adventnet.persistence.internal.PersistenceImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger
{
	public static final String PERSISTENCE_TOPIC = "PersistenceTopic";

	private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());

	private static final Map<String, List<MessageListener>> TOPICS = new ConcurrentHashMap<>();

	/** Adds the listener to the topic; durable and selector are accepted as the callers pass them. */
	public static synchronized void subscribe(String topic, MessageListener listener, boolean durable, String selector)
	{
		List<MessageListener> listeners = TOPICS.get(topic);
		if (listeners == null)
		{
			listeners = new CopyOnWriteArrayList<>();
			TOPICS.put(topic, listeners);
			if (PERSISTENCE_TOPIC.equals(topic))
			{
				PersistenceImpl.addOperationListener(info -> publish(PERSISTENCE_TOPIC, info));
			}
		}
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public static void unsubscribe(String topic, MessageListener listener)
	{
		List<MessageListener> listeners = TOPICS.get(topic);
		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}

	/** Delivers the message to every subscriber of the topic in the caller's thread. */
	public static void publish(String topic, Object message)
	{
		List<MessageListener> listeners = TOPICS.get(topic);
		if (listeners == null)
		{
			return;
		}
		for (MessageListener listener : listeners)
		{
			try
			{
				listener.onMessage(message);
			}
			catch (RuntimeException ex)
			{
				LOGGER.log(Level.WARNING, "Listener of " + topic + " failed", ex);
			}
		}
	}
}
