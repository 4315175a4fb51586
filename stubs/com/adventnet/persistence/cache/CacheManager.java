/*
 * Stand-in for the maker's persistence cache (com.adventnet.persistence.cache.CacheManager): the
 * one cache repository of the program, of the product's class com.calvodex.mdh.SDPCacheRepositoryImpl
 * when that is present (it extends CacheRepository), else a plain CacheRepository.
 */
package com.adventnet.persistence.cache;

public final class CacheManager
{
	private static volatile CacheRepository repository;

	private CacheManager()
	{
	}

	public static CacheRepository getCacheRepository()
	{
		if (repository == null)
		{
			synchronized (CacheManager.class)
			{
				if (repository == null)
				{
					CacheRepository repo;
					try
					{
						repo = (CacheRepository) Class.forName("com.calvodex.mdh.SDPCacheRepositoryImpl").getDeclaredConstructor().newInstance();
					}
					catch (ReflectiveOperationException | ClassCastException e)
					{
						repo = new CacheRepository();
					}
					repository = repo;
				}
			}
		}
		return repository;
	}
}
