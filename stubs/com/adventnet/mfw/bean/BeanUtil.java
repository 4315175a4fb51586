/*
 * Stand-in for the maker's bean lookup (com.adventnet.mfw.bean.BeanUtil): "Persistence" and
 * "CachedPersistence" answer the persistence stand-in; "Scheduler" answers the task-engine
 * stand-in com.adventnet.taskengine.internal.SchedulerImpl, created once by name.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.internal.PersistenceImpl;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BeanUtil
{
	private static final Map<String, Object> BEANS = new ConcurrentHashMap<String, Object>();

	private BeanUtil()
	{
	}

	public static Object lookup(String beanName) throws Exception
	{
		switch (beanName)
		{
			case "Persistence":
			case "CachedPersistence":
				return PersistenceImpl.getInstance();
			case "Scheduler":
				Object bean = BEANS.get(beanName);
				if (bean == null)
				{
					synchronized (BEANS)
					{
						bean = BEANS.get(beanName);
						if (bean == null)
						{
							bean = Class.forName("com.adventnet.taskengine.internal.SchedulerImpl").getDeclaredConstructor().newInstance();
							BEANS.put(beanName, bean);
						}
					}
				}
				return bean;
			default:
				throw new IllegalArgumentException("No bean named " + beanName);
		}
	}
}
