/*
 * Stand-in for the maker's messaging framework (com.adventnet.mfw.message.MessageListener): a
 * subscriber of a topic, handed each message published on it.
 */
package com.adventnet.mfw.message;

public interface MessageListener
{
	void onMessage(Object message);
}
