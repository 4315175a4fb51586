/*
 * Stand-in for the maker's job scheduler (com.calvodex.jobscheduler.JobScheduler): runs queued
 * one-time jobs with the executor of their module while it is started. The program starts it with
 * the executors it has (SDStartupListener); a job of a module without one is refused when queued.
 * Jobs left in JobQueue by an earlier run are not resumed (their object stores were in memory).
 */
package com.calvodex.jobscheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JobScheduler
{
	private static final Map<JobExecutorEnum, Class<? extends JobExecutorImpl>> EXECUTORS = new ConcurrentHashMap<>();
	private static ExecutorService threads;

	private JobScheduler()
	{
	}

	/** Starts running queued jobs; each module's executor has a (JobInfoObject) constructor. */
	public static synchronized void start(Map<JobExecutorEnum, Class<? extends JobExecutorImpl>> executors)
	{
		EXECUTORS.putAll(executors);
		if (threads == null)
		{
			threads = Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "JobScheduler");
				thread.setDaemon(true);
				return thread;
			});
		}
	}

	public static synchronized void stop()
	{
		if (threads != null)
		{
			threads.shutdownNow();
			threads = null;
		}
		EXECUTORS.clear();
	}

	public static synchronized boolean isJobSchedulerRunning()
	{
		return threads != null;
	}

	static synchronized Class<? extends JobExecutorImpl> executorFor(JobExecutorEnum module)
	{
		Class<? extends JobExecutorImpl> executor = EXECUTORS.get(module);
		if (threads == null || executor == null)
		{
			throw new IllegalStateException("The job scheduler runs no jobs of " + module);
		}
		return executor;
	}

	static synchronized void submit(Class<? extends JobExecutorImpl> executor, JobInfoObject job)
	{
		ExecutorService pool = threads;
		pool.execute(() -> {
			try
			{
				executor.getConstructor(JobInfoObject.class).newInstance(job).run(pool);
			}
			catch (ReflectiveOperationException ex)
			{
				throw new IllegalStateException("Executor " + executor.getName() + " could not be made", ex);
			}
		});
	}
}
