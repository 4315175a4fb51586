/*
 * Stand-in for the maker's media cache settings (com.calvodex.common.util.MediaCacheConfig): for
 * each module, its image fields whose downloads browsers may cache, and how.
 */
package com.calvodex.common.util;

import java.util.Map;

public class MediaCacheConfig
{
	/** How a cached image is served: the Cache-Control headers and the window in which an unchanged copy is answered 304. */
	public static class CacheControl
	{
		private final long noCacheTimeInMs;
		private final String cacheControl;
		private final String systemCacheControl;

		CacheControl(long noCacheTimeInMs, String cacheControl, String systemCacheControl)
		{
			this.noCacheTimeInMs = noCacheTimeInMs;
			this.cacheControl = cacheControl;
			this.systemCacheControl = systemCacheControl;
		}

		public boolean isNoCache()
		{
			return noCacheTimeInMs > 0;
		}

		public long getNoCacheTimeinMs()
		{
			return noCacheTimeInMs;
		}

		public String getCacheControlString()
		{
			return cacheControl;
		}

		/** For the program's own images, which do not change. */
		public String getSystemCacheControlString()
		{
			return systemCacheControl;
		}
	}

	/** Module name to (field name to its cache settings): users' profile pictures. */
	public static final Map<String, Map<String, CacheControl>> MODULE_VS_CONFIG = Map.of(
		"user", Map.of("profile_pic", new CacheControl(60000L, "private, max-age=3600", "public, max-age=604800")));
}
