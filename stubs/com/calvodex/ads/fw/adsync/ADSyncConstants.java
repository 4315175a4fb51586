/*
 * Stand-in for the maker's directory-sync framework constants (com.calvodex.ads.fw.adsync.
 * ADSyncConstants): the deletion states of synced objects (column IS_DELETED).
 */
package com.calvodex.ads.fw.adsync;

public class ADSyncConstants
{
	public static final Integer NOT_DELETED = 0;
	public static final Integer DELETED = 1;
	public static final Integer UNKNOWN = 2;
}
