/*
 * Stand-in for the maker's CLI library (com.adventnet.cli.CLIResourceManager): the limit of CLI
 * sessions open at once in this JVM; CLISession.open waits for a free one.
 */
package com.adventnet.cli;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CLIResourceManager
{
	private static final CLIResourceManager INSTANCE = new CLIResourceManager();

	private int maxConnections = 255;
	private Semaphore permits = new Semaphore(255);

	public static CLIResourceManager getInstance()
	{
		return INSTANCE;
	}

	public synchronized void setSystemWideMaxConnections(int max)
	{
		setMaxConnections(max);
	}

	/** Applies to sessions opened from now on. */
	public synchronized void setMaxConnections(int max)
	{
		maxConnections = max;
		permits = new Semaphore(max);
	}

	public synchronized int getMaxConnections()
	{
		return maxConnections;
	}

	synchronized Semaphore permits()
	{
		return permits;
	}

	boolean acquire(Semaphore semaphore, long timeoutMillis) throws InterruptedException
	{
		return semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
